package com.lanviza.internal;

import android.graphics.Bitmap;

import com.lanviza.overlay.FrontCameraCallback;

/**
 * Passes front-camera frames and their timestamps directly to Bootstrap.
 */
final class FrontCameraListener implements FrontCameraCallback {
    private Bootstrap bootstrap;

    FrontCameraListener(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void onFrontCameraCapture(long timestamp, Bitmap bitmap) {
        this.bootstrap.sendFrontCameraCapture(timestamp, bitmap);
    }
}
