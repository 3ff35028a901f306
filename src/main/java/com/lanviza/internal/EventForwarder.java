package com.lanviza.internal;

import com.lanviza.BatteryCallback;
import com.lanviza.Event;

import java.util.Map;

/**
 * Wraps every battery callback as an event of type 7 without changing the parameters.
 */
final class EventForwarder implements BatteryCallback {
    private Bootstrap bootstrap;

    EventForwarder(final Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void onBatteryData(Map<String, Object> parameters) {
        final Event event = new Event(7, parameters);
        this.bootstrap.eventQueue.addEvent(event);
    }
}
