/*
 * On "No", dismisses the prompt and clears the manager's dialog field, so the next shake can
 * prompt again.
 */
package com.lanviza;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    private FeedbackManager manager;

    NegativeClickListener(FeedbackManager feedbackManager) {
        this.manager = feedbackManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int identifier) {
        KeyValuePair.dismissDialog(this.manager.dialog);
        this.manager.dialog = null;
    }
}
