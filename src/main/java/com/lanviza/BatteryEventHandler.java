/*
 * Turns each battery reading map into a battery-type event, whose JSON payload is built from the
 * map, and adds it to the session's event queue.
 */
package com.lanviza;

import java.util.Map;

final class BatteryEventHandler implements BatteryCallback {
    private LanviZaSessionManager core;

    BatteryEventHandler(LanviZaSessionManager core) {
        this.core = core;
    }

    @Override
    public final void onBatteryData(Map batteryData) {
        // 7 is the battery event type
        Event newEvent = new Event(7, batteryData);
        this.core.eventQueue.addEvent(newEvent);
    }
}
