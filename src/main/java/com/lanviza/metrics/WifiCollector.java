/*
 * Reports the current Wi-Fi connection's signal strength and SSID from WifiManager. An event is
 * queued when either value differs from the last reported pair.
 */
package com.lanviza.metrics;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

public final class WifiCollector extends MetricCollector {

    private static final String KEY_RSSI = "rssi";
    private static final String KEY_SSID = "ssid";

    private WifiManager wifiManager;
    /**
     * MAX_VALUE serves as the value for "nothing reported yet".
     */
    private int lastRssi = Integer.MAX_VALUE;
    private String lastSsid = null;

    public WifiCollector(EventQueue queue, WifiManager manager) {
        super(queue);
        this.wifiManager = manager;
    }

    @Override
    public final void collect() {
        try {
            WifiInfo info = this.wifiManager.getConnectionInfo();
            int rssi = info.getRssi();
            String ssid = info.getSSID();
            if(ssid == null) {
                // A null SSID becomes an empty string, so equals can be called and a missing name
                // compares like any other.
                ssid = "";
            }

            // lastSsid starts null while ssid is never null here, so the first reading is always
            // reported.
            if(rssi != this.lastRssi || !ssid.equals(this.lastSsid)) {
                Map props = new HashMap(2);
                props.put(KEY_RSSI, Integer.valueOf(rssi));
                props.put(KEY_SSID, ssid);
                Event event = new Event(19, props);
                this.getEventQueue().addEvent(event);
                // The pair is stored only after queueing, so if anything above throws, the next
                // tick tries the same change again. Exceptions, such as a null info, are swallowed
                // and skip the tick.
                this.lastRssi = rssi;
                this.lastSsid = ssid;
            }
        } catch (Exception ex) { }

    }
}
