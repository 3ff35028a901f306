/*
 * Exit button handler. It dismisses the dialog and finishes the welcome activity, so this path
 * uploads nothing.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.KeyValuePair;

final class WelcomeExitClickListener implements DialogInterface.OnClickListener {
    private WelcomeActivity activity;

    WelcomeExitClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        KeyValuePair.dismissDialog(dialog);
        activity.finish();
    }
}
