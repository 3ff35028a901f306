package com.lanviza;

import com.lanviza.capture.CaptureListener;

final class SessionTickHandler implements CaptureListener {
    private LanviZaSessionManager core;

    SessionTickHandler(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void onScreenshotFailed() {
        this.core.onNetworkUnavailable();
    }

    @Override
    public final void onScreenshotSent(int frameCounta) {
        // The tracker is optional, so the uploaded bytes are only recorded when one is set.
        if (this.core.eventTracker != null) {
            this.core.eventTracker.addTraffic(0L, frameCounta);
        }

        this.core.onNetworkAvailable();
    }
}
