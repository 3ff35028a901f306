package com.lanviza.internal;

import com.lanviza.network.ResponseCallback;

final class ScreenshotUploadCallback extends ResponseCallback {
    private Bootstrap bootstrap;
    private int index;

    public ScreenshotUploadCallback(Bootstrap boot, int i) {
        this.bootstrap = boot;
        this.index = i;
    }

    @Override
    public final void onFailure(Throwable th, String str) {
        super.onFailure(th, str);
        Bootstrap.log(this.bootstrap, "Failed to send screenshot # " + this.bootstrap.eventSeq + ", Message: " + th.getMessage());
        this.bootstrap.onDataNetworkUnavailable();
        Bootstrap.onScreenshotFailed(this.bootstrap);
    }

    @Override
    public final void onResponse(String str) {
        super.onResponse(str);
        if (this.bootstrap.networkHook != null) {
            this.bootstrap.networkHook.report(0L, this.index);
        }
        Bootstrap.onScreenshotSent(this.bootstrap);
        this.bootstrap.resetScreenshotState();
    }
}
