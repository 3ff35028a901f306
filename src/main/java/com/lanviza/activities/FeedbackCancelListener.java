package com.lanviza.activities;

import android.content.DialogInterface;

final class FeedbackCancelListener implements DialogInterface.OnCancelListener {
    private ProvideFeedbackActivity activity;

    FeedbackCancelListener(ProvideFeedbackActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling dismisses the dialog and leaves the feedback screen.
        dialog.dismiss();
        activity.finish();
    }
}
