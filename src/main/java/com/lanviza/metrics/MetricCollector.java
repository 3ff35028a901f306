package com.lanviza.metrics;

import com.lanviza.core.EventQueue;

/**
 * A probe run by CollectorScheduler; each collect queues an event when its figures changed.
 */
public abstract class MetricCollector {
    private final EventQueue eventQueue;

    protected MetricCollector(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public final EventQueue getEventQueue() {
        return eventQueue;
    }

    public abstract void collect();
}
