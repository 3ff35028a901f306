/*
 * Handles the upload result for one screenshot and updates the owning ScreenshotTask's retry and
 * pacing state.
 */
package com.lanviza.capture;

import android.util.Log;

import com.lanviza.network.ResponseCallback;

final class ScreenshotCallback extends ResponseCallback {

    private int byteCount;

    private ScreenshotTask owner;

    public ScreenshotCallback(ScreenshotTask parent, int byteCount) {

        this.owner = parent;
        this.byteCount = byteCount;
    }

    @Override
    public final void onFailure(Throwable throwable, String responseBodyAsString) {
        super.onFailure(throwable, responseBodyAsString);

        Log.d("TESTFAIRYSDK", "Failed to send screenshot # " + owner.sequence + ", Message: " + throwable.getMessage());
        owner.callbacks.onScreenshotFailed();
        owner.resendPending = true;
        owner.busy = false;
        owner.lastCaptureTime = System.currentTimeMillis();
    }

    @Override
    public final void onSuccess(String responseString) {

        super.onSuccess(responseString);
        owner.callbacks.onScreenshotSent(byteCount);
        owner.reset();

    }
}
