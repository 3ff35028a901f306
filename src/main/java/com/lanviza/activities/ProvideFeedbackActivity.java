package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.Constants;

import java.util.Arrays;

/**
 * The feedback form opened from the shake prompt: a message, the reporter's email when the
 * feedback options ask for it, Send and Close.
 */
public class ProvideFeedbackActivity extends Activity {

    /**
     * True while the form is on screen, so no shake prompt is shown over it.
     */
    public static boolean isActive = false;

    /**
     * Matched against whole entries of the comma-separated options, so case and spacing must match
     * exactly.
     */
    private static final String EMAIL_REQUIRED_OPTION = "email-required";
    private static final String EMAIL_KEY = "email";

    ProgressDialog progressDialog;

    DialogInterface.OnCancelListener cancelListener = new FeedbackCancelListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FeedbackSendCallback turns the window's progress indicator on and off while sending.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle("Feedback");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        EditText message = new EditText(this);
        // With an id set, the framework saves and restores the field's text when the activity is
        // recreated.
        message.setId(1002);
        message.setHint("What would you like to tell us?");
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setGravity(Gravity.TOP);
        message.setMinLines(5);
        layout.addView(message);

        EditText email = new EditText(this);
        email.setId(1003);
        email.setHint("Your email address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Starts with the last saved email, and empty when none was saved.
        email.setText(getPreferences(MODE_PRIVATE).getString(EMAIL_KEY, ""));
        // The email is neither checked nor sent unless it is required, so it is not asked for.
        if (!isEmailRequired()) {
            email.setVisibility(View.GONE);
        }
        layout.addView(email);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new FeedbackSendClickListener(this));
        buttons.addView(send);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new FeedbackCloseClickListener(this));
        buttons.addView(close);
        layout.addView(buttons);

        // Window features were requested above. They must be in place before this call.
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume and cleared on pause, so it is true only while the form is in the
        // foreground.
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * The feedback options extra is a comma-separated list; "email-required" asks for the
     * reporter's email.
     */
    final boolean isEmailRequired() {
        String options = getIntent().getStringExtra(Constants.EXTRA_FEEDBACK_OPTIONS);
        // Entries are not trimmed: "a, email-required" does not match because of the space after
        // the comma.
        return options != null && Arrays.asList(options.split(",")).contains(EMAIL_REQUIRED_OPTION);
    }

    /**
     * Kept so the form is filled in with it next time.
     */
    final void saveEmail(String email) {
        // commit writes synchronously. getPreferences holds values private to this activity.
        getPreferences(MODE_PRIVATE).edit().putString(EMAIL_KEY, email).commit();
    }
}
