package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.lanviza.Constants;
import com.lanviza.ScreenshotSurfaceHolder;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sdkserver.Received;

/**
 * GL frames reach the stand-in in their colours, with the ad extra. GL can't run here, and
 * under Robolectric the SDK can't even link EGLContext.getGL(): the tests start from what the GL
 * hooks hand on after their glReadPixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootstrapFrameTest extends BootstrapHarness {
    private static final int SIZE = 16;
    // glReadPixels gives RGBA bytes, bottom row first: orange rows below blue ones
    private static final int GL_ORANGE = 0xff0080ff;
    private static final int GL_BLUE = 0xffff0000;

    /** An upload of the GL frame, told from the screen's own captures by its size. */
    private static boolean isGlFrame(Received upload) {
        return BitmapFactory.decodeByteArray(upload.body, 0, upload.body.length).getWidth() == SIZE;
    }

    private static void assertNear(int expected, int actual) {
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), distance < 60);
    }

    @Test
    public void renderHookFramesReachTheStandInOnceTheServerTurnsVideoOn() throws Exception {
        // the session asset records no video; build 1-4's answer turns it on
        Activity activity = BootstrapHarness.activity();
        final Bootstrap bootstrap = BootstrapHarness.startSession(server, activity, 4);
        final Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        frame.setPixel(0, 0, Color.RED);

        // what oUR hands the frame task once it has read and turned the GL pixels
        Received upload = BootstrapHarness.awaitScreenshot(server, () -> bootstrap.frameTask.submitFrame(frame),
                BootstrapFrameTest::isGlFrame);

        assertEquals("0", upload.headers.get("type"));
        assertEquals(bootstrap.getSession().getKey(), upload.headers.get("sessiontoken"));
        assertEquals(Activity.class.getName(), upload.headers.get(Constants.ACTIVITY_KEY));
        SurfaceView surface = new SurfaceView(activity);
        assertTrue(Bootstrap.onSurfaceViewCreated(surface, surface.getHolder()) instanceof ScreenshotSurfaceHolder);
    }

    @Test
    public void sessionAssetIsHiddenAndSwapHookFramesCarryTheAdViewsUrl() throws Exception {
        Activity activity = BootstrapHarness.activity();
        String[] assets = activity.getAssets().list("");
        assertTrue(Arrays.asList(assets).contains("lanviza_session.json"));
        String[] listed = Bootstrap.aml(assets);
        assertFalse(Arrays.asList(listed).contains("lanviza_session.json"));
        assertEquals(assets.length - 1, listed.length);

        AdView ad = new AdView(activity);
        WebView page = new WebView(activity);
        ad.addView(page);
        activity.setContentView(ad);
        final Bootstrap bootstrap = BootstrapHarness.startSession(server, activity, 4);
        Bootstrap.LDWBU(page, null, "<html>go();AFMA_OpenNativeApp('https%3A%2F%2Fads.example.com%2Fland%3Fid%3D1');</html>",
                "text/html", "utf-8", null);

        // what onEglSwapBuffers leaves for its screenshot handler after glReadPixels
        bootstrap.frameWidth = SIZE;
        bootstrap.frameHeight = SIZE;
        bootstrap.pixels = new int[SIZE * SIZE];
        for (int i = 0; i < SIZE * SIZE; i++) {
            bootstrap.pixels[i] = i < SIZE * SIZE / 2 ? GL_ORANGE : GL_BLUE;
        }
        new ScreenshotCaptureTask(bootstrap).run();
        Received upload = BootstrapHarness.awaitScreenshot(server, () -> { }, BootstrapFrameTest::isGlFrame);

        Bitmap frame = BitmapFactory.decodeByteArray(upload.body, 0, upload.body.length);
        assertNear(Color.rgb(0, 0, 255), frame.getPixel(SIZE / 2, 3));
        assertNear(Color.rgb(255, 128, 0), frame.getPixel(SIZE / 2, SIZE - 4));
        assertEquals(bootstrap.getSession().getKey(), upload.headers.get("sessiontoken"));
        JSONObject adInfo = new JSONObject(Uri.decode(upload.headers.get("extra"))).getJSONArray("ads").getJSONObject(0);
        assertEquals(Constants.REGION_VIEW_CLASS, adInfo.getString("network"));
        assertEquals("https://ads.example.com/land?id=1", adInfo.getString("destinationUrl"));
        int[] at = new int[2];
        ad.getLocationOnScreen(at);
        assertEquals(at[1] + ad.getHeight(), adInfo.getJSONArray("rect").getInt(3));
    }
}
