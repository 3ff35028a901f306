/*
 * Runs when the session passes its length cap. It queues a meta event with type 2, runs the
 * monitor group once more and clears its collectors, then flushes and disables the queue. The
 * flush comes after the meta event is added and before disable(true).
 */
package com.lanviza;

import java.util.HashMap;
import java.util.TimerTask;

final class SessionTimeoutTask extends TimerTask {
    private LanviZaSessionManager core;

    SessionTimeoutTask(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void run() {
        // The cap is in milliseconds; a cap of 3600000 logs as 3600.0 seconds.
        LanviZaSessionManager.logDebug("Session is longer than limit of " + Math.floor(this.core.sessionOptions.getSessionLengthCap() / 1000.0) + " seconds");
        HashMap<String, Integer> eventData = new HashMap<>(2);
        eventData.put("type", 2);

        // 16 is the meta event type
        Event sessionEvent = new Event(16, eventData);
        this.core.eventQueue.addEvent(sessionEvent);
        this.core.monitorGroup.run();
        this.core.monitorGroup.clearCollectors();
        this.core.eventQueue.flush();
        this.core.eventQueue.disable(true);
    }
}
