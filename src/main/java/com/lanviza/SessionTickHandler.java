package com.lanviza;

import com.lanviza.capture.CaptureListener;

final class SessionTickHandler implements CaptureListener {
    private LanviZaSessionManager core;

    SessionTickHandler(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void onCaptureStarted() {
        LanviZaSessionManager.access$7800(this.core);
    }

    @Override
    public final void onCaptureFinished(int frameCounta) {
        // The tracker is optional, so the frame count is only recorded when one is set.
        if (this.core.eventTracker != null) {
            this.core.eventTracker.track(0L, frameCounta);
        }

        LanviZaSessionManager.access$8000(this.core);
    }
}
