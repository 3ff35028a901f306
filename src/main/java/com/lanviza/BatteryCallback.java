package com.lanviza;

import java.util.Map;

/**
 * Receives the battery figures read from each battery broadcast.
 */
public interface BatteryCallback {
    /**
     * Called once per broadcast with a new map. Every value is an Integer, and it is -1 when the
     * broadcast lacks that extra.
     */
    void onBatteryData(Map<String, Object> batteryData);
}
