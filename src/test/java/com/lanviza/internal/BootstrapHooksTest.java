package com.lanviza.internal;

import static com.lanviza.internal.BootstrapHarness.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanviza.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootstrapHooksTest extends BootstrapHarness {
    private Activity activity;
    private Bootstrap bootstrap;

    @Before
    public void setUp() throws Exception {
        activity = BootstrapHarness.activity();
        bootstrap = BootstrapHarness.startSession(server, activity, 1);
    }

    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 20f, 0);
    }

    @Test
    public void inputAndScreenHooksBecomeEvents() throws Exception {
        FrameLayout root = new FrameLayout(activity);
        View inside = new View(activity);
        root.addView(inside);
        activity.setContentView(root);
        Bootstrap.oCIV(root);
        Bootstrap.oTE(new View(activity), touch(MotionEvent.ACTION_DOWN, 1f));
        Bootstrap.oTE(inside, touch(MotionEvent.ACTION_DOWN, 11f));
        Bootstrap.onDispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12f));
        Bootstrap.onDispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra("limit", 3);
        Bootstrap.startActivityForResult(activity, pick, 7);
        Bootstrap.onFragmentResumed(new StringBuilder());

        awaitEvent(server, bootstrap, 3, "x", 11);
        awaitEvent(server, bootstrap, 3, "act", MotionEvent.ACTION_UP);
        awaitEvent(server, bootstrap, 3, "kc", KeyEvent.KEYCODE_BACK);
        JSONObject started = awaitEvent(server, bootstrap, 9, Constants.KEY_REQUEST_CODE, 7);
        assertEquals(Intent.ACTION_GET_CONTENT, started.getString(Constants.KEY_ACTION));
        assertEquals("image/*", started.getString(Constants.KEY_TYPE));
        assertEquals(Intent.CATEGORY_OPENABLE, started.getJSONArray(Constants.KEY_CATEGORIES).getString(0));
        assertEquals(3, started.getJSONObject(Constants.KEY_EXTRAS).getInt("limit"));
        awaitEvent(server, bootstrap, 18, "name", StringBuilder.class.getName());
        for (JSONObject event : BootstrapHarness.events(server)) {
            assertTrue("touch outside the registered root", event.getInt("type") != 3 || event.getJSONObject("data").optInt("x") != 1);
        }
    }

    @Test
    public void analyticsHooksBecomeTrackerEvents() throws Exception {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("category", "zoom");
        Bootstrap.setAnalyticsScreenName("Design");
        Bootstrap.sendAnalyticsEvent(hit);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("colors", 4);
        Bootstrap.sendMixpanelEvent(null, "opened", new JSONObject().put("file", "FAYA_Logo.dst"));
        Bootstrap.sendMixpanelMapEvent(null, "recolored", props);
        Bootstrap.sendNewrelicEvent("rendered");
        Bootstrap.recordMetricNewrelicEvent("render", "Custom", 2, 3.5, 1.5, null, null);

        JSONObject analytics = awaitEvent(server, bootstrap, 22, "source", "analytics");
        assertEquals("Design", analytics.getString("screenName"));
        assertEquals("zoom", analytics.getJSONObject("params").getString("category"));
        JSONObject opened = awaitEvent(server, bootstrap, 22, "name", "opened");
        assertEquals("FAYA_Logo.dst", opened.getJSONObject("properties").getString("file"));
        JSONObject recolored = awaitEvent(server, bootstrap, 22, "name", "recolored");
        assertEquals(4, recolored.getJSONObject("properties").getInt("colors"));
        assertEquals("newrelic", awaitEvent(server, bootstrap, 22, "name", "rendered").getString("source"));
        JSONObject metric = awaitEvent(server, bootstrap, 22, "name", "render");
        assertEquals(3.5, metric.getDouble("totalValue"), 0.0);
        assertEquals(2, metric.getInt("count"));
    }
}
