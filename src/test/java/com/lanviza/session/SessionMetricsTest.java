package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.lanviza.LanviZa;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * B5: the collectors of the session's options queue their readings; a battery broadcast becomes a
 * battery event, and a location handed to LanviZa a location event.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionMetricsTest extends SessionTestSupport {

    @Test
    public void collectorsOfTheOptionsAndBatteryBroadcastsReachTheServer() throws Exception {
        startServer("cpu,wifi,battery,screen-tracking,session-length=unlimited", false);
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
        JSONObject storage = awaitEvent(21, "total", null).getJSONObject("data"); // screen-tracking
        assertTrue(storage.getLong("free") <= storage.getLong("total"));
    }

    @Test
    public void locationHandedToLanviZaIsRecordedWithTheGpsOption() throws Exception {
        startServer("gps,session-length=unlimited", false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8f);
        LanviZa.updateLocation(fix); // before begin: nothing to hand it to
        beginAndAwaitSession();

        LanviZa.updateLocation(fix);

        JSONObject location = awaitEvent(6, "lat", 52.52).getJSONObject("data");
        assertEquals(13.405, location.getDouble("long"), 0);
        assertEquals(8, location.getDouble("accuracy"), 0);
        assertEquals(sessionToken(), event(6, null, null).getString("token"));
    }
}
