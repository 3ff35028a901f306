package com.lanviza.internal;

import android.content.DialogInterface;

import com.lanviza.KeyValuePair;

/**
 * On "No", only closes the dialog; clearing the field lets the shake prompter show a dialog again.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {
    private Bootstrap bootstrap;

    DialogDismissListener(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        KeyValuePair.dismissDialog(this.bootstrap.feedbackDialog);
        this.bootstrap.feedbackDialog = null;
    }
}
