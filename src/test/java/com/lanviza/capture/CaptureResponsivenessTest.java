package com.lanviza.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.SessionOptions;
import com.lanviza.util.ViewEventReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The recorder's per-tick check (option "anr"): a UI thread blocked for 5 s gives one event 20. */
@RunWith(RobolectricTestRunner.class)
public class CaptureResponsivenessTest {

    @Test
    public void blockedUiThreadIsReportedOnceAndClearsWhenItAnswers() throws Exception {
        EventQueue queue = new EventQueue();
        SessionOptions anr = new OptionsParser().parseOptions(new String[]{"anr"});
        View[] roots = {new View(RuntimeEnvironment.getApplication())};

        ViewEventReporter.report(roots, queue, anr);
        SystemClock.sleep(4000);
        ViewEventReporter.report(roots, queue, anr);
        assertEquals(0, types(queue).length());
        SystemClock.sleep(1000);
        ViewEventReporter.report(roots, queue, anr);
        ViewEventReporter.report(roots, queue, anr);
        assertEquals("20", types(queue));

        shadowOf(Looper.getMainLooper()).idle();
        ViewEventReporter.report(roots, queue, anr);
        ViewEventReporter.report(roots, queue, new OptionsParser().parseOptions(new String[0]));
        assertEquals("20", types(queue));
    }

    private static String types(EventQueue queue) throws Exception {
        Field field = EventQueue.class.getDeclaredField("pendingEvents");
        field.setAccessible(true);
        StringBuilder types = new StringBuilder();
        for (Object event : (List<?>) field.get(queue)) {
            types.append(((Event) event).toJson().getInt("type"));
        }
        return types.toString();
    }
}
