/*
 * Runnable that calls startUpdate on the auto-update activity, so the call can be posted or
 * scheduled.
 */
package com.lanviza.activities;

final class UpdateStartRunnable implements Runnable {
    private AutoUpdateActivity activity;

    UpdateStartRunnable(AutoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startUpdate();
    }
}
