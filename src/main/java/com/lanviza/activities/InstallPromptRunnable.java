package com.lanviza.activities;

/**
 * Offers the downloaded update for installing, on the UI thread.
 */
final class InstallPromptRunnable implements Runnable {
    private AutoUpdateActivity activity;

    InstallPromptRunnable(AutoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Posted after the download. showInstallPrompt skips the dialog itself when the screen is
        // finishing.
        activity.showInstallPrompt();
    }
}
