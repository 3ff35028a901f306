/*
 * Finishes the feedback activity whenever the dialog it is attached to is dismissed, whether by
 * cancel, a button or code.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

final class FeedbackDismissListener implements DialogInterface.OnDismissListener {
    private ProvideFeedbackActivity activity;

    FeedbackDismissListener(ProvideFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
