package com.lanviza.util;

import android.view.View;

import com.lanviza.core.EventQueue;
import com.lanviza.options.SessionOptions;

/**
 * Called by the screen recorder on every tick, on its timer thread, with the window root views.
 */
public final class ViewEventReporter {

    private ViewEventReporter() {
    }

    /**
     * Queues no event: nothing in the SDK names one for it, and the view tree itself goes out with
     * each screenshot. It must not touch the views, as it does not run on the UI thread.
     */
    public static void report(View[] rootViews, EventQueue queue, SessionOptions options) {
    }
}
