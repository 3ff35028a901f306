package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Map;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Activity lifecycle, heartbeat and the session-length cap. */
@RunWith(RobolectricTestRunner.class)
public class SessionLifecycleTest extends SessionTestSupport {

    @Test
    public void lifecycleDrivesScreenEventsBatteryReceiversAndRecordingUntilTheCap() throws Exception {
        startServer("battery,session-length=1m", false);
        beginAndAwaitSession();
        Object core = core();
        Object collectors = field(core, "monitorGroup");
        Map receivers = (Map) field(core, "batteryReceivers");
        awaitEvent(0, null, null); // first heartbeat

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        awaitEvent(18, "name", Activity.class.getName());
        awaitEvent(16, "type", 5); // foreground
        // A battery receiver is registered per activity while it is resumed and removed again on
        // pause.
        assertTrue(receivers.containsKey(activity));

        controller.pause();
        assertFalse(receivers.containsKey(activity));
        controller.stop();
        // The background event comes on stop, not on pause.
        awaitEvent(16, "type", 4); // background
        assertEquals(true, field(collectors, "paused"));

        // A newly resumed activity resumes the collectors.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(false, field(collectors, "paused"));

        // the one-minute cap is scheduled; when it runs the session ends its recording
        TimerTask cap = (TimerTask) field(core, "sessionTimeoutTask");
        // The cap counts from the session start: with 1m, it is scheduled about 60000 ms after the
        // start, up to 10 s later.
        long cappedAfter = cap.scheduledExecutionTime() - (Long) field(core, "startTime");
        assertTrue("cap after " + cappedAfter + " ms", cappedAfter >= 60000 && cappedAfter < 70000);
        // Run directly, so the test need not wait a minute.
        cap.run();
        awaitEvent(16, "type", 2);
        // Counted before the broadcast: after the cap, not even a forced flush may add an event.
        int sent = events().size();
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 7));
        idle();
        Object queue = field(core, "eventQueue");
        queue.getClass().getMethod("flush").invoke(queue);
        Thread.sleep(500);
        idle();
        assertEquals(sent, events().size());
        assertNull(event(7, "level", 7));
    }
}
