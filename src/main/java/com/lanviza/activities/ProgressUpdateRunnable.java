/*
 * Runnable that switches the activity's progress dialog to determinate mode and sets its max and
 * progress, each divided by 1024 through a right shift.
 */
package com.lanviza.activities;

import android.util.Log;

/** Sets progress and max */
final class ProgressUpdateRunnable implements Runnable {
    private int maxValue;
    private int progressValue;
    private AutoUpdateActivity activity;

    ProgressUpdateRunnable(AutoUpdateActivity activity, int maxValue, int progressValue) {
        this.activity = activity;
        this.maxValue = maxValue;
        this.progressValue = progressValue;
    }

    /** Sets progress and max */
    @Override
    public final void run() {
        try {
            activity.progressDialog.setIndeterminate(false);
            // For example, max 5242880 and progress 1048576 become 5120 and 1024, a fifth of the
            // bar.
            activity.progressDialog.setMax(maxValue >> 10);
            activity.progressDialog.setProgress(progressValue >> 10);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception", e);
        }
    }
}
