package com.lanviza.activities;

import android.app.AlertDialog;

/**
 * Shows a dialog of the welcome screen on the UI thread, unless the screen is already closing.
 */
final class ContinueDialogRunnable implements Runnable {
    private WelcomeActivity activity;
    private AlertDialog dialog;

    ContinueDialogRunnable(WelcomeActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Showing a dialog for a finishing activity fails with a window token error, so it is
        // skipped.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
