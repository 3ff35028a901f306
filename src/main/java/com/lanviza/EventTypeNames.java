/*
 * Maps event type codes to their constant names for Event.toString. Keys are boxed Integer values,
 * so a lookup with an int type finds them, while a Long key would not. Code 4 has no entry, so it
 * has no name.
 */
package com.lanviza;

import java.util.HashMap;

final class EventTypeNames extends HashMap {
    private Event event;

    EventTypeNames(Event event) {
        // Holds 23 entries in all: codes 0 to 23 without 4.
        this.put(0, "EVENT_TYPE_NOP");
        this.put(1, "EVENT_TYPE_LOG");
        this.put(2, "EVENT_TYPE_MEMORYINFO");
        this.put(3, "EVENT_TYPE_INPUT");
        this.put(5, "EVENT_TYPE_CRASH_REPORT");
        this.put(6, "EVENT_TYPE_GPS");
        this.put(7, "EVENT_TYPE_BATTERY");
        this.put(8, "EVENT_TYPE_PHONE_SIGNAL");
        this.put(9, "EVENT_TYPE_START_ACTIVITY");
        this.put(10, "EVENT_TYPE_FOREGROUND_PROCESS");
        this.put(11, "EVENT_TYPE_GL");
        this.put(12, "EVENT_TYPE_PHONE_CALL");
        this.put(13, "EVENT_TYPE_NETWORK_THROUGHPUT");
        this.put(14, "EVENT_TYPE_CPU_INFO");
        this.put(15, "EVENT_TYPE_NETWORK_AVAILABILITY");
        this.put(16, "EVENT_TYPE_META");
        this.put(17, "EVENT_TYPE_TELEPHONY_OPERATOR");
        this.put(18, "EVENT_TYPE_FOREGROUND_ACTIVITY");
        this.put(19, "EVENT_TYPE_WIFI");
        this.put(20, "EVENT_TYPE_RESPONSIVENESS");
        this.put(21, "EVENT_TYPE_DISK_INFO");
        this.put(22, "EVENT_TYPE_TRACKER");
        this.put(23, "EVENT_TYPE_VIEWTREE");
    }
}
