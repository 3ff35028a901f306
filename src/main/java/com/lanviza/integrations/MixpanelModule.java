package com.lanviza.integrations;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the app's Mixpanel events as tracker events.
 */
public final class MixpanelModule {
    private final EventQueue eventQueue;

    public MixpanelModule(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    /**
     * @param properties a JSONObject of the event's properties, or null
     */
    public final void track(String eventName, Object properties) {
        Map data = new HashMap(4);
        data.put("source", "mixpanel");
        data.put("name", eventName);
        data.put("properties", properties);
        eventQueue.addEvent(new Event(22, data));
    }
}
