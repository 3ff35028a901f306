package com.lanviza.integrations;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Records the app's analytics hits as tracker events, tagged with the last screen name the app
 * set.
 */
public final class AnalyticsModule {
    private static String screenName = null;
    private final EventQueue eventQueue;

    public AnalyticsModule(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public static void setScreenName(String name) {
        screenName = name;
    }

    public final void sendEvent(Map params) {
        Map data = new HashMap(4);
        data.put("source", "analytics");
        data.put("screenName", screenName);
        data.put("params", params != null ? new JSONObject(params) : null);
        eventQueue.addEvent(new Event(22, data));
    }
}
