/*
 * Reflects a feedback upload on the feedback screen. onStart turns on the window's progress
 * indicator. Either outcome turns it off and swaps the activity's progress dialog for a result
 * dialog whose title reports success or failure. On success, the dialog and the activity are
 * closed 2.5 seconds later.
 */
package com.lanviza.activities;

import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.network.ResponseCallback;

import java.util.Timer;

@SuppressWarnings("HardCodedStringLiteral")
final class FeedbackSendCallback extends ResponseCallback {
    /**
     * Package-visible so SentDialogDismissTask can finish this activity.
     */
    final ProvideFeedbackActivity activity;

    FeedbackSendCallback(ProvideFeedbackActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onStart() {
        super.onStart();
        // The window's indeterminate progress indicator shows until showResult turns it off.
        activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    }
    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        showResult(true);
    }
    @Override
    public final void onFailure(Throwable error, String response) {
        super.onFailure(error, response);
        showResult(false);
    }

    private static void centerTitle(AlertDialog dialog) {
        // Center title
        try {
            TextView titleView = (TextView) dialog.findViewById(android.R.id.title);
            if (null != titleView) {
                titleView.setGravity(Gravity.CENTER);
            }
        } catch (Exception ignored) {
        }
    }

    private void showResult(boolean success) {
        activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
        // The result dialog appears only while the progress dialog still exists. The field is
        // nulled right after, so a second result, or any result when the field is already null,
        // shows nothing.
        if (null != activity.progressDialog) {
            KeyValuePair.dismissDialog(activity.progressDialog);
            activity.progressDialog = null;
            AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(activity);
            builder.setTitle(success ? "\u2713 Sent!" : "Oops! Something went wrong, Pleas check your internet connection.");
            AlertDialog alertDialog = builder.create();
            // The dialog is built even when the activity is finishing but is only shown otherwise;
            // on failure nothing here dismisses it.
            if (!activity.isFinishing()) {
                alertDialog.show();
            }
            if (success) {
                Log.d("TESTFAIRYSDK", Constants.FEEDBACK_SENT_MESSAGE);
                // The delay is in milliseconds, and the task runs on the Timer's own thread.
                new Timer().schedule(new SentDialogDismissTask(this, alertDialog), 2500);
                return;
            }
            Log.d("TESTFAIRYSDK", Constants.FEEDBACK_FAILED_MESSAGE);
        }
    }
}
