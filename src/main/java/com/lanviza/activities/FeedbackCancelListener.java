/*
 * Dialog cancel listener bound to one Activity at construction. The dialog is dismissed before
 * finish runs, so it is closed before the activity that owns its window goes away.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.content.DialogInterface;

final class FeedbackCancelListener implements DialogInterface.OnCancelListener {
    private Activity activity;

    FeedbackCancelListener(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling dismisses the dialog and leaves the screen.
        dialog.dismiss();
        activity.finish();
    }
}
