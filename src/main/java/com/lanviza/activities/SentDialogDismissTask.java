/*
 * Timer task that dismisses the success dialog and finishes the feedback activity; it runs on the
 * Timer's thread, not the UI thread.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

import com.lanviza.KeyValuePair;

import java.util.TimerTask;

final class SentDialogDismissTask extends TimerTask {
    private FeedbackSendCallback callback;
    private AlertDialog dialog;

    SentDialogDismissTask(FeedbackSendCallback callback, AlertDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        KeyValuePair.dismissDialog(dialog);
        callback.activity.finish();
    }
}
