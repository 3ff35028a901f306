package com.lanviza.overlay;

import android.graphics.Bitmap;

/**
 * Receives the frames the front-camera overlay takes, with the time each was taken.
 */
public interface FrontCameraCallback {
    /**
     * timestamp is in wall-clock milliseconds, and each call gets a newly made bitmap.
     */
    void onFrontCameraCapture(long timestamp, Bitmap bitmap);
}
