/*
 * Derives foreground and background transitions and activity name changes from activity callbacks,
 * and forwards them to one LifecycleListener. Resume records the activity in a weak reference, and
 * pause clears it. A stop that finds no recorded activity means no other activity resumed after
 * the pause, so the app went to the background. Foreground and background fire only when the
 * inBackground flag changes.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final LifecycleListener listener;
    private WeakReference currentActivity;
    /**
     * Starts true, so the first resume reports foreground.
     */
    private boolean inBackground = true;
    private String lastActivityName;
    private String currentActivityName;

    public ActivityLifecycleTracker(LifecycleListener listener) {
        this.listener = listener;
    }

    private Activity getCurrentActivity() {
        if (null != currentActivity) {
            return (Activity) currentActivity.get();
        } else {
            return null;
        }
    }

    private void notifyForeground() {
        if (inBackground) {
            listener.onForeground();
        }
        inBackground = false;
    }

    private void notifyBackground() {
        if (!inBackground) {
            listener.onBackground();
        }
        inBackground = true;
    }

    private void reportActivityName() {
        if (null != currentActivityName && !currentActivityName.equals(lastActivityName)) {
            lastActivityName = currentActivityName;

            listener.onActivityNameChanged(currentActivityName);

        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        String name = activity.getClass().getName();
        currentActivityName = name;
        // Repeated resumes of the same activity class report no name change, and the name is sent
        // before onForeground.
        if (null != currentActivityName && !currentActivityName.equals(lastActivityName)) {
            lastActivityName = currentActivityName;

            listener.onActivityNameChanged(currentActivityName);

        }
        // A weak reference lets a paused or destroyed activity be garbage collected despite this
        // field.
        currentActivity = new WeakReference(activity);
        notifyForeground();
        Log.d("TESTFAIRYSDK", "onActivityResumed " + name);
        listener.onActivityResumed(activity);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        currentActivity = null;

        listener.onActivityPaused(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Switching activities resumes the next one before stopping the last, so this reference is
        // set again and no background event fires.
        if (null == currentActivity) {
            // Entering background
            notifyBackground();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
