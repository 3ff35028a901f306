package com.lanviza.internal;

import android.content.DialogInterface;

/**
 * Back-press or outside-touch cancel; clearing the reference reenables prompting.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private Bootstrap bootstrap;

    DialogCancelListener(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.bootstrap.feedbackDialog = null;
    }
}
