/*
 * Runs once the session goes past its length cap. It queues a type-16 event carrying type 2, runs
 * the hook manager and then clears its collectors, flushes the event queue, and only then disables
 * the queue.
 */
package com.lanviza.internal;

import com.lanviza.Event;

import java.util.HashMap;
import java.util.TimerTask;

final class SessionLimitTask extends TimerTask {
    private Bootstrap bootstrap;

    SessionLimitTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        // The cap is in milliseconds and Math.floor returns a double, so a cap of 3600000 logs
        // "3600.0 seconds".
        Bootstrap.logVerbose("Session is longer than limit of " + Math.floor(Bootstrap.options.getSessionLengthCap() / 1000.0) + " seconds");
        HashMap hashMap = new HashMap(2);
        hashMap.put("type", 2);
        Event event = new Event(16, hashMap);
        this.bootstrap.eventQueue.addEvent(event);
        this.bootstrap.hookManager.run();
        this.bootstrap.hookManager.clearCollectors();
        this.bootstrap.eventQueue.flush();
        this.bootstrap.eventQueue.disable(true);
    }
}
