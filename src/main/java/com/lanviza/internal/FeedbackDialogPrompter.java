package com.lanviza.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.ShakeListener;
import com.lanviza.activities.ProvideFeedbackActivity;

/**
 * Asks for feedback on shake, at most MAX_PROMPTS times per instance.
 */
final class FeedbackDialogPrompter implements ShakeListener {
    private final static int MAX_PROMPTS = 3;
    private Bootstrap bootstrap;
    private int promptCount;

    FeedbackDialogPrompter(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
        this.promptCount = 0;
    }

    @Override
    public final void onShake() {
        // Requires a session, no dialog already open, and a known current activity.
        if (this.promptCount < MAX_PROMPTS && null != this.bootstrap.session && null == this.bootstrap.feedbackDialog && null != this.bootstrap.currentActivity) {
            if (!ProvideFeedbackActivity.isActive) {
                Activity activity = this.bootstrap.getCurrentActivity();

                if (null != activity) {
                    // Counted only once a dialog is actually built, so skipped shakes do not use
                    // up the limit.
                    this.promptCount += 1;
                    Log.d("TESTFAIRYSDK", Constants.FEEDBACK_PROMPT_LOG);
                    AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(activity);
                    builder.setTitle(Constants.FEEDBACK_DIALOG_TITLE);
                    builder.setCancelable(true);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setOnCancelListener(this.bootstrap.cancelListener);
                    builder.setPositiveButton("Yes", this.bootstrap.positiveClickListener);
                    builder.setNegativeButton("No", this.bootstrap.negativeClickListener);

                    // The field is assigned before show so the listeners can find and clear it.
                    this.bootstrap.feedbackDialog = builder.create();

                    this.bootstrap.feedbackDialog.show();
                }
            }
        }
    }
}
