package com.lanviza;

import com.lanviza.capture.CaptureListener;

/**
 * Passes screenshot upload results on to the session manager's network state.
 */
final class ScreenshotUploadListener implements CaptureListener {
    private LanviZaSessionManager core;

    ScreenshotUploadListener(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void onScreenshotFailed() {
        // A failed upload is taken as the network being unavailable.
        this.core.onNetworkUnavailable();
    }

    @Override
    public final void onScreenshotSent(int byteCount) {
        // The tracker is optional, so the uploaded bytes are only recorded when one is set.
        if (this.core.trafficCollector != null) {
            this.core.trafficCollector.addTraffic(0L, byteCount);
        }

        this.core.onNetworkAvailable();
    }
}
