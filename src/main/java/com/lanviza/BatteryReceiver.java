package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns each ACTION_BATTERY_CHANGED broadcast into a map of battery figures for its callback.
 */
public class BatteryReceiver extends BroadcastReceiver {
    private BatteryCallback callback;

    public BatteryReceiver() {
    }

    public void setCallback(BatteryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback there is nobody to take the figures, so the broadcast is dropped
        // without reading it.
        if (callback == null || intent == null) {
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>(8);
        // Each figure falls back to -1, so an absent extra reads as -1 rather than 0. A consumer
        // must check for it before computing, for example, level / scale.
        data.put("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        data.put("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        data.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
        data.put("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        data.put("health", intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
        data.put("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        data.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        callback.onBatteryData(data);
    }
}
