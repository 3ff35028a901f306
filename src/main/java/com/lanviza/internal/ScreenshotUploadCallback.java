/*
 * Handles the reply to a screenshot upload. On success it records the upload's byte count as
 * traffic, marks the network available and resets the screenshot state. On failure it marks the
 * network unavailable and clears the busy flag.
 */
package com.lanviza.internal;

import com.lanviza.network.ResponseCallback;

final class ScreenshotUploadCallback extends ResponseCallback {
    private Bootstrap bootstrap;
    private int byteCount;

    public ScreenshotUploadCallback(Bootstrap boot, int byteCount) {
        this.bootstrap = boot;
        this.byteCount = byteCount;
    }

    @Override
    public final void onFailure(Throwable th, String str) {
        super.onFailure(th, str);
        Bootstrap.logVerbose("Failed to send screenshot # " + this.bootstrap.eventSeq + ", Message: " + th.getMessage());
        this.bootstrap.onDataNetworkUnavailable();
        this.bootstrap.clearScreenshotBusy();
    }

    @Override
    public final void onSuccess(String str) {
        super.onSuccess(str);
        if (this.bootstrap.networkHook != null) {
            this.bootstrap.networkHook.addTraffic(0L, this.byteCount);
        }
        this.bootstrap.onDataNetworkAvailable();
        this.bootstrap.resetScreenshotState();
    }
}
