package com.lanviza.integrations;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the app's New Relic events and metrics as tracker events.
 */
public final class NewrelicModule {
    private final EventQueue eventQueue;

    public NewrelicModule(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public final void recordEvent(String name) {
        Map data = new HashMap(4);
        data.put("source", "newrelic");
        data.put("name", name);
        eventQueue.addEvent(new Event(22, data));
    }

    public final void recordMetric(String name, String category, int count, double totalValue, double exclusiveValue, Object countUnit,
            Object valueUnit) {
        Map data = new HashMap(10);
        data.put("source", "newrelic");
        data.put("name", name);
        data.put("category", category);
        data.put("count", count);
        data.put("totalValue", totalValue);
        data.put("exclusiveValue", exclusiveValue);
        data.put("countUnit", countUnit != null ? countUnit.toString() : null);
        data.put("valueUnit", valueUnit != null ? valueUnit.toString() : null);
        eventQueue.addEvent(new Event(22, data));
    }
}
