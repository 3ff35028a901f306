/*
 * Continue button handler. It dismisses the dialog first, then uploads pending events with no
 * further check or prompt.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.KeyValuePair;

final class WelcomeContinueClickListener implements DialogInterface.OnClickListener {
    private WelcomeActivity activity;

    WelcomeContinueClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface alertDialog, int id) {
        KeyValuePair.dismissDialog(alertDialog);
        activity.uploadPendingEvents();
    }
}
