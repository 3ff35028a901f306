package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Process;

import com.lanviza.Event;
import com.lanviza.LanviZa;
import com.lanviza.core.EventQueue;
import com.lanviza.metrics.TrafficCollector;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The collectors of the session's options queue their readings; a battery broadcast becomes a
 * battery event, and a location handed to LanviZa a location event.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionMetricsTest extends SessionTestSupport {

    @Test
    public void collectorsOfTheOptionsAndBatteryBroadcastsReachTheServer() throws Exception {
        // Each option turns on one collector; each of their events is awaited below.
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
    public void trafficRegisteredOnceIsSubtractedFromOneIntervalOnly() throws Exception {
        // A queue with no session behind it, so collect only queues readings and the test reads
        // them from the queue directly.
        EventQueue queue = new EventQueue();
        TrafficCollector traffic = new TrafficCollector(queue);
        // Registers 100 bytes received and 200 sent. Example: with 1000 each way measured, the
        // first interval reports 900 and 800, and the second reports 1000 and 1000 again.
        traffic.addTraffic(100, 200); // e.g. a screenshot upload
        for (int interval = 0; interval < 2; interval++) {
            // 1000 bytes each way since the last reading
            set(traffic, "lastRxBytes", TrafficStats.getUidRxBytes(Process.myUid()) - 1000);
            set(traffic, "lastTxBytes", TrafficStats.getUidTxBytes(Process.myUid()) - 1000);
            traffic.collect();
        }
        List<?> events = (List<?>) field(queue, "pendingEvents");
        JSONObject first = ((Event) events.get(0)).toJson().getJSONObject("data");
        JSONObject second = ((Event) events.get(1)).toJson().getJSONObject("data");
        assertEquals(900, first.getLong("rx"));
        assertEquals(800, first.getLong("tx"));
        assertEquals(1000, second.getLong("rx"));
        assertEquals(1000, second.getLong("tx"));
    }

    /**
     * setLong only works because the named fields are of type long.
     */
    private static void set(Object owner, String name, long value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setLong(owner, value);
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
        // The event carries the session's token.
        assertEquals(sessionToken(), event(6, null, null).getString("token"));
    }
}
