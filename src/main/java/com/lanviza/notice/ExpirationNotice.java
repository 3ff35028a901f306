package com.lanviza.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanviza.KeyValuePair;

/**
 * The server's own expiry message: a dialog that cannot be cancelled, whose one button performs
 * the action (a web address is opened) and closes the activity.
 */
public class ExpirationNotice extends ExpireAction {
    private static final long serialVersionUID = 1L;
    private String title;
    private String button;
    private String action;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getButton() {
        return button;
    }

    public final void setButton(String button) {
        this.button = button;
    }

    public final void setAction(String action) {
        this.action = action;
    }

    @Override
    public void handle(final Activity activity) {
        AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(activity);
        builder.setTitle(title);
        // Back and outside taps cannot dismiss it, so the button, which always finishes the
        // activity, is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an http or https address is opened; a null or any other action skips the
                // intent and just finishes the activity.
                if (action != null && (action.startsWith("http://") || action.startsWith("https://"))) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                }
                activity.finish();
            }
        });
        builder.create().show();
    }
}
