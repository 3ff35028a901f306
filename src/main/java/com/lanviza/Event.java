/*
 * Represents one session event. A class-wide counter gives each event a unique, increasing id, the
 * constructor stamps the current time, and an optional JSON payload is built from a Map or passed
 * in directly. toJson writes id, type, ts and, when present, data; toString names the type through
 * an EventTypeNames table.
 */
package com.lanviza;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Event {
    /**
     * Starts at 1 and is advanced only inside the synchronized allocateEventId.
     */
    private static int nextEventId = 1;

    /**
     * Each code from 0 to 23 except 4 has a name entry in EventTypeNames.
     */
    private static int EVENT_TYPE_NOP = 0;
    private static int EVENT_TYPE_LOG = 1;
    private static int EVENT_TYPE_MEMORYINFO = 2;
    private static int EVENT_TYPE_INPUT = 3;
    private static int EVENT_TYPE_ALT_4 = 4;
    private static int EVENT_TYPE_CRASH_REPORT = 5;
    private static int EVENT_TYPE_GPS = 6;
    private static int EVENT_TYPE_BATTERY = 7;
    private static int EVENT_TYPE_PHONE_SIGNAL = 8;
    private static int EVENT_TYPE_START_ACTIVITY = 9;
    private static int EVENT_TYPE_FOREGROUND_PROCESS = 10;
    private static int EVENT_TYPE_GL = 11;
    private static int EVENT_TYPE_PHONE_CALL = 12;
    private static int EVENT_TYPE_NETWORK_THROUGHPUT = 13;
    private static int EVENT_TYPE_CPU_INFO = 14;
    private static int EVENT_TYPE_NETWORK_AVAILABILITY = 15;
    private static int EVENT_TYPE_META = 16;
    private static int EVENT_TYPE_TELEPHONY_OPERATOR = 17;
    private static int EVENT_TYPE_FOREGROUND_ACTIVITY = 18;
    private static int EVENT_TYPE_WIFI = 19;
    private static int EVENT_TYPE_RESPONSIVENESS = 20;
    private static int EVENT_TYPE_DISK_INFO = 21;
    private static int EVENT_TYPE_TRACKER = 22;
    private static int EVENT_TYPE_VIEWTREE = 23;

    private static int EVENT_TYPE_ALT_1 = 1;
    private static int EVENT_TYPE_ALT_2 = 2;
    private static int EVENT_TYPE_ALT_3 = 3;
    private static int EVENT_TYPE_ALT_5 = 5;
    private static int EVENT_TYPE_ALT_7 = 7;

    private int eventId;
    private long timestampMillis;
    private int eventType;
    private JSONObject payload;
    /**
     * Each event builds its own name table; types without an entry, such as 4, print as null in
     * toString.
     */
    private Map eventNames = new EventTypeNames(this);

    public Event(int eventType) {
        this.eventId = allocateEventId();
        this.timestampMillis = System.currentTimeMillis();
        this.eventType = eventType;
        this.payload = null;
    }

    /**
     * Synchronized on the class, so two events built at the same time on different threads get
     * different ids.
     */
    private static synchronized int allocateEventId() {
        return nextEventId++;
    }

    /**
     * The map goes to the JSONObject constructor, so each map entry becomes a field of the
     * payload.
     */
    public Event(int eventType, Map map) {
        this(eventType);
        this.payload = new JSONObject(map);
    }

    public Event(int eventType, JSONObject jsonObject) {
        this(eventType);
        this.payload = jsonObject;
    }

    /**
     * Replaces the construction-time stamp; toJson writes whichever value was set last.
     */
    public final void setTimestamp(long timestamp) {
        this.timestampMillis = timestamp;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", this.eventId);
        object.put("type", this.eventType);
        object.put("ts", this.timestampMillis);
        // With no payload, the "data" key is left out entirely rather than written as null.
        if (payload != null) {
            object.put("data", this.payload);
        }

        return object;
    }

    @Override
    public final String toString() {
        return "Event #" + this.eventId + " type: " + this.eventNames.get(this.eventType);
    }
}
