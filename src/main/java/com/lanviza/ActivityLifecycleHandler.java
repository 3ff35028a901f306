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
        // Called before the flush, so whatever it records is included in what gets sent.
        LanviZaSessionManager.access$7600(this.core);
        this.core.eventQueue.flush();
        LanviZaSessionManager.access$6400(this.core, 4);
    }

    @Override
    public final void onForeground() {
        LanviZaSessionManager.access$7700(this.core);
        // The queue may not exist yet on foreground, so this is guarded; the other callbacks
        // assume it exists.
        if (this.core.eventQueue != null) {
            LanviZaSessionManager.access$6400(this.core, 5);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        LanviZaSessionManager.access$6500(this.core, activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        LanviZaSessionManager.access$6800(this.core, activity);
    }

    @Override
    public final void onActivityNameChanged(String name) {
        Map<String, String> eventData1 = new HashMap<>(2);
        eventData1.put("name", name);

        // 18 is the foreground activity event type
        Event newEvent = new Event(18, eventData1);
        this.core.eventQueue.add(newEvent);
    }
}
