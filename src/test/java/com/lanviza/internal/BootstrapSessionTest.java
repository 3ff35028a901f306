package com.lanviza.internal;

import static com.lanviza.internal.BootstrapHarness.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;

import com.lanviza.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.Received;

@RunWith(RobolectricTestRunner.class)
public class BootstrapSessionTest extends BootstrapHarness {
    @Test
    public void activityHooksStartTheSessionAndRecordForegroundAndBackground() throws Exception {
        Activity activity = BootstrapHarness.activity();
        Bootstrap bootstrap = BootstrapHarness.start(server, activity, 1);

        Received start = server.await("startSession", BootstrapHarness.WAIT_MS);
        assertEquals("0-1-1-dstreader-build-secret", start.fields.get(Constants.PARAM_IDENTITY));
        assertEquals("35", new JSONObject(start.fields.get(Constants.PARAM_DEVICE_DATA)).getString("apiLevel"));
        awaitEvent(server, bootstrap, 18, "name", Activity.class.getName());
        awaitEvent(server, bootstrap, 16, "type", 5);
        awaitEvent(server, bootstrap, 0, null, null);

        // the answer's tester credentials are saved, and their secret is not logged
        String secret = activity.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getString("secret", null);
        assertNotNull(secret);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(secret));
        }

        Bootstrap.onActivityPaused(activity);
        Bootstrap.onActivityStop(activity);
        awaitEvent(server, bootstrap, 16, "type", 4);

        // an endpoint address without a scheme is used over https
        bootstrap.uploadCallback.onSuccess(new JSONObject().put("status", "ok").put("sessionToken", "next")
                .put("endpointAddress", "localhost:1").toString());
        assertEquals("https://localhost:1/services/", bootstrap.getSession().getValue());
    }

    @Test
    public void withoutItsSessionAssetTheAppsActivitiesRunAndNoSessionStarts() throws Exception {
        Activity activity = BootstrapHarness.activity();
        // the first context has no lanviza_session.json among its assets
        Bootstrap.getInstance().initialize(new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        });
        assertNull(Bootstrap.getInstance().getOptions());

        Bootstrap.onActivityCreated(activity);
        Bootstrap.onActivityResumed(activity);
        Bootstrap.onActivityPaused(activity);
        assertNull(server.await("startSession", 1000L));
    }

    @Test
    public void serviceCreateInitialisesWithoutStartingASession() throws Exception {
        Service service = Robolectric.buildService(PlainService.class).create().get();
        Bootstrap.onServiceCreate(service);

        Bootstrap bootstrap = Bootstrap.getInstance();
        assertNotNull(bootstrap.getSessionAsset());
        assertEquals(1, bootstrap.getSessionAsset().getProjectId());
        assertNull(server.await("startSession", 1000L));
        assertNull(bootstrap.getSession());
        assertTrue(Bootstrap.getStartTime() == 0L);
    }

    public static class PlainService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
