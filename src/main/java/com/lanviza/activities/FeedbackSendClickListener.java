/*
 * Validates and sends the feedback form. The message and email are read from the activity's text
 * fields, and a titled alert explains the first failing check. Otherwise the email is saved, the
 * keyboard is hidden, and a cancelable progress dialog is stored on the activity. A request built
 * from intent extras is then sent to the endpoint with a FeedbackSendCallback, which later
 * replaces that dialog.
 */
package com.lanviza.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.network.ApiClient;
import com.lanviza.capture.ViewAlphaRestorer;
import com.lanviza.network.RequestParams;

@SuppressWarnings("HardCodedStringLiteral")
final class FeedbackSendClickListener implements View.OnClickListener {
    private ProvideFeedbackActivity activity;

    FeedbackSendClickListener(ProvideFeedbackActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    @Override
    public final void onClick(View view) {
        String message = ((EditText) activity.findViewById(1002)).getText().toString();
        String email = ((EditText) activity.findViewById(1003)).getText().toString();
        // Email checks apply only when the activity requires an email; an empty message always
        // blocks sending.
        if (message.isEmpty() || (activity.isEmailRequired() && (email.isEmpty() || !ViewAlphaRestorer.isEmail(email)))) {
            AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(activity);
            // Titles follow the check order: with message "hi" and email "abc", the first two
            // tests fail and the invalid-address title is used.
            if (message.isEmpty()) {
                builder.setTitle("Can't send an empty message, please type something.");
            } else if (email.isEmpty()) {
                builder.setTitle("Please enter your email address.");
            } else if (!ViewAlphaRestorer.isEmail(email)) {
                builder.setTitle("Invalid email address, try again.");
            }
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            // When the activity is finishing, no dialog is shown, but the send is still abandoned.
            if (!activity.isFinishing()) {
                dialog.show();
                return;
            }
            return;
        }
        // The email is saved even when it is not required, and it may be empty.
        activity.saveEmail(email);
        hideKeyboard();
        // Stored on the activity so the send callback can dismiss it and show the result.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setTitle("Sending Feedback..");
        // The horizontal bar replaces the spinner style set above.
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setProgressNumberFormat(null);
        activity.progressDialog.setOnCancelListener(activity.cancelListener);
        activity.progressDialog.setCancelable(true);
        activity.progressDialog.show();
        Bundle extras = activity.getIntent().getExtras();
        RequestParams requestParams = new RequestParams();
        // The timestamp extra is read as a float and sent as its decimal string.
        requestParams.put("sessionToken", extras.getString(Constants.EXTRA_SESSION_TOKEN));
        requestParams.put("text", message);
        requestParams.put("timestamp", String.valueOf(extras.getFloat(Constants.EXTRA_TIMESTAMP)));
        // reporterEmail is sent only when an email is required, which matches the validation
        // above.
        if (activity.isEmailRequired()) {
            requestParams.put("reporterEmail", email);
        }
        String endpoint = extras.getString(Constants.EXTRA_ENDPOINT);
        ApiClient feedbackApi = new ApiClient(endpoint);
        Log.d("TESTFAIRYSDK", "Sending feedback to:  " + endpoint);
        feedbackApi.sendFeedback(requestParams, new FeedbackSendCallback(activity));
    }

    /**
     * Hides keyboard
     */
    private void hideKeyboard() {
        // Any failure to hide the keyboard is ignored, so sending continues.
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.findViewById(1002).getWindowToken(), 0);
        } catch (Exception exception) {
        }
    }
}
