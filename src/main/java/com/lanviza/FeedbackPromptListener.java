/*
 * Shows the feedback prompt dialog on a shake, at most three times per listener. It prompts only
 * when a session exists, no prompt is already showing, the feedback activity is not active and a
 * current activity can be found. The count rises only when a dialog is actually built, so shakes
 * that the other checks ignore do not use up prompts.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.capture.ViewHelper;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.util.RootViewFinder;

final class FeedbackPromptListener implements ShakeListener {
    private static final int MAX_PROMPTS = 3;

    private SessionInfo session;
    private FeedbackManager manager;
    private int promptCount;

    FeedbackPromptListener(FeedbackManager feedbackManager, SessionInfo session) {
        this.manager = feedbackManager;
        this.session = session;
        this.promptCount = 0;
    }

    @Override
    public final void onShake() {
        if (promptCount < MAX_PROMPTS && this.session.getSession() != null) {

            if (this.manager.dialog == null) {

                if (!ProvideFeedbackActivity.isActive) {

                    Activity activity = ViewHelper.findActivity(RootViewFinder.getRootViews());

                    if (activity != null) {
                        promptCount += 1;

                        Log.d("TESTFAIRYSDK", Constants.SHAKE_LOG_MESSAGE);
                        AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(activity);
                        builder.setTitle(Constants.FEEDBACK_DIALOG_TITLE);
                        builder.setCancelable(true);
                        builder.setIcon(android.R.drawable.ic_dialog_info);

                        builder.setOnCancelListener(this.manager.cancelListener);
                        builder.setPositiveButton("Yes", this.manager.positiveListener);
                        builder.setNegativeButton("No", this.manager.negativeListener);

                        // The dialog is stored in the manager before show, so a further shake sees
                        // it as non-null and is ignored until a listener clears it.
                        this.manager.dialog = builder.create();
                        this.manager.dialog.show();
                    }
                }
            }
        }
    }
}
