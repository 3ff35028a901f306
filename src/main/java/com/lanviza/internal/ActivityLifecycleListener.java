package com.lanviza.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards only create, resume, pause and stop to Bootstrap; started, save-state and destroyed
 * callbacks are left empty on purpose.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Bootstrap.onActivityCreated(activity);
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Bootstrap.onActivityResumed(activity);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Bootstrap.onActivityPaused(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Forwarded to Bootstrap.onActivityStop, which uses a different name from the callback.
        Bootstrap.onActivityStop(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }
}
