/*
 * Forwards app and activity lifecycle callbacks to the session manager. Going to the background
 * pauses recording, flushes the event queue and sends typed event 4. Returning resumes recording
 * and sends typed event 5 when a queue exists. Activity pause and resume detach and attach the
 * battery receiver, and a changed activity name is queued as a foreground-activity event.
 */
package com.lanviza;

import android.app.Activity;

import com.lanviza.lifecycle.LifecycleListener;

import java.util.HashMap;
import java.util.Map;

final class ActivityLifecycleHandler implements LifecycleListener {
    private LanviZaSessionManager core;

    ActivityLifecycleHandler(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void onBackground() {
        this.core.pauseRecording();
        this.core.eventQueue.flush();
        this.core.sendTypedEvent(4);
    }

    @Override
    public final void onForeground() {
        this.core.resumeRecording();
        if (this.core.eventQueue != null) {
            this.core.sendTypedEvent(5);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Pairs with onActivityResumed, so the battery receiver is held only between an activity's
        // resume and its pause.
        this.core.unregisterBatteryReceiver(activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        this.core.registerBatteryReceiver(activity);
    }

    @Override
    public final void onActivityNameChanged(String name) {
        Map<String, String> eventData = new HashMap<>(2);
        eventData.put("name", name);

        // 18 is the foreground activity event type
        Event newEvent = new Event(18, eventData);
        this.core.eventQueue.addEvent(newEvent);
    }
}
