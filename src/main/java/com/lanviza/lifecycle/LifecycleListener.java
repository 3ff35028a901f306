/*
 * Callbacks for foreground, background, activity resume and pause, and changes of the resumed
 * activity's class name.
 */
package com.lanviza.lifecycle;

import android.app.Activity;

public interface LifecycleListener {
    void onBackground();

    void onActivityPaused(Activity activity);

    void onActivityNameChanged(final String name);

    void onForeground();

    void onActivityResumed(Activity activity);
}
