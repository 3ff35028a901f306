package com.lanviza.internal;

import android.content.DialogInterface;

import com.lanviza.KeyValuePair;

/**
 * On "Yes", dismisses the dialog and clears the reference before openFeedback, so the next
 * shake can show a dialog again.
 */
final class FeedbackConfirmListener implements DialogInterface.OnClickListener {
    private Bootstrap bootstrap;

    FeedbackConfirmListener(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        KeyValuePair.dismissDialog(this.bootstrap.feedbackDialog);
        this.bootstrap.feedbackDialog = null;
        this.bootstrap.openFeedback();
    }
}
