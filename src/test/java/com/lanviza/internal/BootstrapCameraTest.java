package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.lanviza.overlay.FrontCameraOverlay;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import sdkserver.Received;

@RunWith(RobolectricTestRunner.class)
public class BootstrapCameraTest extends BootstrapHarness {
    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void frontCameraOverlayShowsOnTheResumedActivityAndUploadsFrames() throws Exception {
        Activity activity = BootstrapHarness.activity();
        // build 1-6: the server's answer turns video-front-camera on, for the next resume
        Bootstrap bootstrap = BootstrapHarness.startSession(server, activity, 6);
        Bootstrap.onActivityPaused(activity);
        Bootstrap.onActivityResumed(activity);

        FrontCameraOverlay overlay = (FrontCameraOverlay) field(bootstrap, Bootstrap.class, "frontCameraOverlay");
        assertNotNull(overlay.getParent());
        Camera camera = (Camera) field(overlay, FrontCameraOverlay.class, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        // camera frames are type 1, beside the screen's own captures (type 0)
        Received frame = BootstrapHarness.awaitScreenshot(server, () -> { }, r -> "1".equals(r.headers.get("type")));
        assertEquals("1", frame.headers.get("type"));
        assertEquals("0", frame.headers.get("seq"));
        assertEquals(bootstrap.getSession().getKey(), frame.headers.get("sessiontoken"));

        Bootstrap.onActivityPaused(activity);
        assertNull(field(bootstrap, Bootstrap.class, "frontCameraOverlay"));
        assertNull(overlay.getParent());
        assertEquals(true, shadowOf(camera).isReleased());
    }
}
