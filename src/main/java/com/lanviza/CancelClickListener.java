/*
 * Clears the feedback manager's dialog when the prompt is cancelled, which lets the shake listener
 * show a new prompt, since it only prompts while that field is null.
 */
package com.lanviza;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnCancelListener {
    private FeedbackManager manager;

    CancelClickListener(FeedbackManager feedbackManager) {
        this.manager = feedbackManager;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.manager.dialog = null;
    }
}
