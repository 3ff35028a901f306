/*
 * On "Yes", dismisses the prompt and clears the manager's dialog field, then opens the feedback
 * screen through startFeedbackActivity.
 */
package com.lanviza;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    private FeedbackManager manager;

    PositiveClickListener(FeedbackManager feedbackManager) {
        this.manager = feedbackManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int identifer) {
        KeyValuePair.dismissDialog(this.manager.dialog);
        this.manager.dialog = null;
        this.manager.startFeedbackActivity();
    }
}
