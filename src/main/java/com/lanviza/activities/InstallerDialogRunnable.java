package com.lanviza.activities;

import android.util.Log;

/**
 * Shows "Running installer" on the progress dialog and dismisses it.
 */
final class InstallerDialogRunnable implements Runnable {
    private AutoUpdateActivity activity;

    InstallerDialogRunnable(AutoUpdateActivity activity) {
        this.activity = activity;
    }

    /**
     * Changes the progress dialog to "Running installer" and dismisses it.
     */
    @Override
    public final void run() {
        // The message is set and the dialog dismissed right after; failures such as a dismissed
        // window are only logged.
        try {
            activity.progressDialog.setMessage("Running installer");
            activity.progressDialog.setIndeterminate(true);
            activity.progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception", e);
        }
    }
}
