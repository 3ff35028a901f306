package com.lanviza.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;
import com.lanviza.options.SessionOptions;

import java.util.HashMap;

/**
 * Called by the screen recorder on every tick, on its timer thread, with the window root views.
 * With the "anr" option it checks that the UI thread still answers, and queues a responsiveness
 * event (type 20) when it has not answered for as long as Android's own ANR limit.
 */
public final class ResponsivenessReporter {

    private static final long UNRESPONSIVE_MS = 5000;

    /**
     * 0 means no probe is pending. It is set on the timer thread and cleared on the UI thread, so
     * it is volatile.
     */
    private static volatile long probeSince;
    /**
     * Keeps a stretch of blocking to a single event however many ticks it lasts.
     */
    private static boolean reported;

    private ResponsivenessReporter() {
    }

    public static void report(View[] rootViews, EventQueue queue, SessionOptions options) {
        if (!options.isAnrEnabled() || rootViews.length == 0) {
            return;
        }
        // uptimeMillis stops during deep sleep, so time spent asleep is not counted as blocking.
        long now = SystemClock.uptimeMillis();
        long since = probeSince;
        if (since == 0) {
            probeSince = now;
            // When the UI thread gets round to this, the probe ends and the next tick posts a new
            // one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    probeSince = 0;
                    reported = false;
                }
            });
        } else if (!reported && now - since >= UNRESPONSIVE_MS) {
            reported = true;
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("blockedMs", String.valueOf(now - since));
            queue.addEvent(new Event(20, props));
        }
    }
}
