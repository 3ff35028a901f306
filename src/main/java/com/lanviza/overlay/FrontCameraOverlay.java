package com.lanviza.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lanviza.SdkConstants;

/**
 * Floating front-camera preview shown over the app while the "video-front-camera" option is on.
 * About once a second a preview frame is turned into a bitmap and handed to the callback.
 */
public class FrontCameraOverlay extends DraggableView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * A frame closer than this to the last delivered one is dropped, so at most one frame a second
     * reaches the callback.
     */
    private static final long FRAME_INTERVAL_MS = 1000L;
    private FrontCameraCallback callback;
    private Camera camera = null;
    /**
     * Starts at 0 so the first frame always passes the interval check.
     */
    private long lastFrameTime = 0L;

    public FrontCameraOverlay(Context context, FrontCameraCallback callback) {
        super(context);
        this.callback = callback;
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        // The preview box is a fixed 144 by 176 pixels, whatever size the camera previews at.
        addView(preview, new FrameLayout.LayoutParams(144, 176));
    }

    /**
     * Shows the overlay, then opens the first front-facing camera. With none, or when opening
     * throws, camera stays null and the overlay shows an empty surface; the preview itself only
     * starts in surfaceCreated.
     */
    public void attach(Context context) {
        show(context);
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(id);
                    camera.setPreviewCallback(this);
                    break;
                }
            }
        } catch (Throwable t) {
            Log.e(SdkConstants.logTag, "Could not open front camera", t);
            camera = null;
        }
    }

    public void detach(Context context) {
        if (camera != null) {
            try {
                // The callback is cleared before release so no frame is delivered to a released
                // camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Throwable t) {
                Log.e(SdkConstants.logTag, "Minor exception, ignoring", t);
            }
            camera = null;
        }
        hide(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Null when attach found no front camera or could not open it.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Throwable t) {
                Log.e(SdkConstants.logTag, "Could not start front camera preview", t);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Throwable t) {
                Log.e(SdkConstants.logTag, "Minor exception, ignoring", t);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        // lastFrameTime advances before conversion, so a frame that fails to convert still holds
        // off the next one for a second.
        if (data == null || now - lastFrameTime < FRAME_INTERVAL_MS) {
            return;
        }
        lastFrameTime = now;
        try {
            // camera here is the parameter, which shadows the field.
            Camera.Size size = camera.getParameters().getPreviewSize();
            callback.onFrontCameraCapture(now, toBitmap(data, size.width, size.height));
        } catch (Throwable t) {
            Log.e(SdkConstants.logTag, "Could not convert front camera frame", t);
        }
    }

    /**
     * Converts an NV21 preview frame (the preview's default format) to an ARGB bitmap.
     */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        // NV21 holds width*height luma bytes, then one row of interleaved V,U pairs for every two
        // pixel rows, each pair shared by two neighbouring pixels. For 176x144 the chroma plane
        // starts at byte 25344.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Luma starts at 16, so it is shifted down and kept from going negative.
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                // The coefficients are scaled by 1024 and the shift by 10 divides it back out.
                // Example: luma byte 126 with neutral chroma gives 110 * 1192 >> 10 = 128 in each
                // channel.
                int r = clamp((1192 * luma + 1634 * v) >> 10);
                int g = clamp((1192 * luma - 833 * v - 400 * u) >> 10);
                int b = clamp((1192 * luma + 2066 * u) >> 10);
                // Alpha is forced to opaque.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps each channel in 0..255 so it cannot spill into a neighbouring channel when shifted
     * into place.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
