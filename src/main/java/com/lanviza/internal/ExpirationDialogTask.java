/*
 * Timer task that shows the build-expired dialog on the current activity once the bootstrap holds
 * an expire action; if there is no action or no activity, the tick does nothing.
 */
package com.lanviza.internal;

import android.app.Activity;

import java.util.TimerTask;

final class ExpirationDialogTask extends TimerTask {
    private Bootstrap bootstrap;

    private ExpirationDialogTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    ExpirationDialogTask(Bootstrap bootstrap, byte unused) {
        this(bootstrap);
    }

    @Override
    public final void run() {
        if (this.bootstrap.expireAction != null) {
            Activity activity = this.bootstrap.getCurrentActivity();
            if (activity != null) {
                this.bootstrap.showBuildExpired(activity);
            }
        }
    }
}
