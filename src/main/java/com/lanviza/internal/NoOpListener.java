/*
 * Capture listener whose callbacks ignore both sent and failed screenshot results.
 */
package com.lanviza.internal;

import com.lanviza.capture.CaptureListener;

final class NoOpListener implements CaptureListener {
    private Bootstrap bootstrap;

    NoOpListener(Bootstrap bootstrap) {
    }

    @Override
    public final void onScreenshotSent(int i) {
    }

    @Override
    public final void onScreenshotFailed() {
    }
}
