/*
 * Records acceptance of the terms before dismissing the dialog and continuing the welcome flow, so
 * the acceptance is stored before the next step runs.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.KeyValuePair;

final class WelcomeSkipClickListener implements DialogInterface.OnClickListener {
    private WelcomeActivity activity;

    WelcomeSkipClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        activity.markTosAccepted();

        KeyValuePair.dismissDialog(dialog);
        activity.proceedAfterWelcome();
    }
}
