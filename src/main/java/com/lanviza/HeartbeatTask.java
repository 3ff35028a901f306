/*
 * On each timer run, adds a type-0 event and flushes the event queue; does nothing while the queue
 * is null.
 */
package com.lanviza;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    private LanviZaSessionManager core;

    HeartbeatTask(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void run() {
        if (this.core.eventQueue != null) {
            Event newEvent = new Event(0);
            this.core.eventQueue.addEvent(newEvent);
            this.core.eventQueue.flush();
        }
    }
}
