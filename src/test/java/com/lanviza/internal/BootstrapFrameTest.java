package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.ScreenshotSurfaceHolder;
import com.lanviza.capture.ViewRegion;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

@RunWith(RobolectricTestRunner.class)
public class BootstrapFrameTest extends BootstrapHarness {
    // glReadPixels gives RGBA bytes, bottom row first: a red bottom row under a blue top row
    private static final int GL_RED = 0xff0000ff;
    private static final int GL_BLUE = 0xffff0000;

    private Activity activity;
    private Bootstrap bootstrap;

    @Before
    public void setUp() throws Exception {
        activity = BootstrapHarness.activity();
        bootstrap = BootstrapHarness.startSession(server, activity);
    }

    /** What onEglSwapBuffers leaves for the screenshot handler after glReadPixels. */
    private Received captureGlFrame() throws Exception {
        bootstrap.frameWidth = 2;
        bootstrap.frameHeight = 2;
        bootstrap.pixels = new int[] {GL_RED, GL_RED, GL_BLUE, GL_BLUE};
        new ScreenshotCaptureTask(bootstrap).run();
        return server.await("sendScreenshot", BootstrapHarness.WAIT_MS);
    }

    @Test
    public void glFrameIsConvertedAndUploadedAsAScreenshot() throws Exception {
        Received upload = captureGlFrame();

        assertEquals(Color.BLUE, bootstrap.lastScreenshot.getPixel(0, 0));
        assertEquals(Color.RED, bootstrap.lastScreenshot.getPixel(1, 1));
        assertFalse(bootstrap.capturing);
        assertNotNull(upload);
        assertEquals("0", upload.headers.get("type"));
        assertEquals("1", upload.headers.get("seq"));
        assertEquals(bootstrap.getSession().getKey(), upload.headers.get("sessiontoken"));
        assertEquals(Activity.class.getName(), upload.headers.get(Constants.ACTIVITY_KEY));
        assertTrue(upload.body.length > 0);

        bootstrap.loadOptions("video");
        SurfaceView surface = new SurfaceView(activity);
        assertTrue(Bootstrap.onSurfaceViewCreated(surface, surface.getHolder()) instanceof ScreenshotSurfaceHolder);
    }

    @Test
    public void sessionAssetIsHiddenAndAWebViewAdUrlTravelsWithTheScreenshot() throws Exception {
        String[] assets = activity.getAssets().list("");
        assertTrue(Arrays.asList(assets).contains("lanviza_session.json"));
        String[] listed = Bootstrap.aml(assets);
        assertFalse(Arrays.asList(listed).contains("lanviza_session.json"));
        assertEquals(assets.length - 1, listed.length);

        WebView ad = new WebView(activity);
        Bootstrap.LDWBU(ad, null, "<html>go();AFMA_OpenNativeApp('https%3A%2F%2Fads.example.com%2Fland%3Fid%3D1');</html>",
                "text/html", "utf-8", null);
        Field regions = Bootstrap.class.getDeclaredField("pendingCameraList");
        regions.setAccessible(true);
        regions.set(bootstrap, Collections.singletonList(new ViewRegion("ads", ad, new Rect(1, 2, 3, 4))));
        Received upload = captureGlFrame();

        JSONObject extra = new JSONObject(Uri.decode(upload.headers.get("extra")));
        JSONObject adInfo = extra.getJSONArray("ads").getJSONObject(0);
        assertEquals("https://ads.example.com/land?id=1", adInfo.getString("destinationUrl"));
        assertEquals(4, adInfo.getJSONArray("rect").getInt(3));
    }
}
