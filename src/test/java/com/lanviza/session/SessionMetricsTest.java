package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B5: the collectors of the session's options queue their readings; a battery broadcast becomes a battery event. */
@RunWith(RobolectricTestRunner.class)
public class SessionMetricsTest extends SessionTestSupport {

    @Test
    public void collectorsOfTheOptionsAndBatteryBroadcastsReachTheServer() throws Exception {
        startServer("cpu,wifi,battery,session-length=unlimited", false);
        beginAndAwaitSession();

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

        JSONObject battery = awaitEvent(7, "level", 42).getJSONObject("data");
        assertEquals(100, battery.getInt("scale"));
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, battery.getInt("plugged"));
        awaitEvent(19, "rssi", null); // wifi
        JSONObject cpu = awaitEvent(14, "total", null).getJSONObject("data"); // cpu, from the second reading on
        assertTrue(cpu.getInt("total") >= 0 && cpu.getInt("process") >= 0);
    }
}
