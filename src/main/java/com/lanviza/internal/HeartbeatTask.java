/*
 * Each tick queues a type-0 event and flushes the event queue straight away; ticks that run before
 * the queue exists do nothing.
 */
package com.lanviza.internal;

import com.lanviza.Event;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    private Bootstrap bootstrap;

    HeartbeatTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        if (this.bootstrap.eventQueue != null) {
            Event event = new Event(0);
            this.bootstrap.eventQueue.addEvent(event);
            this.bootstrap.eventQueue.flush();
        }
    }
}
