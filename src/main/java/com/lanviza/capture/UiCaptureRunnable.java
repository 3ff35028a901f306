/*
 * Captures the current activity's view tree on the UI thread. It hands the traverser the decor
 * view, the hidden ids and the root views listed after the decor view, and logs any capture that
 * takes 100 ms or more.
 */
package com.lanviza.capture;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the view tree capture on the UI thread.
 */
final class UiCaptureRunnable implements Runnable {

    private Activity activity;

    private List views;

    private ScreenshotTask outer;

    UiCaptureRunnable(ScreenshotTask outer, Activity act, List list) {
        this.outer = outer;
        activity = act;
        views = list;

    }

    @Override
    public final void run() {
        long t0 = System.currentTimeMillis();

        View dec = activity.getWindow().getDecorView();
        List decorViews = null;
        // If the decor view is not in the list, indexOf gives -1 and every root view is passed.
        int decorViewIndex = views.indexOf(dec);

        decorViews = new ArrayList(views);
        decorViews = decorViews.subList(decorViewIndex+1, views.size());

        outer.viewTraverser.capture(dec, ScreenshotTask.hiddenViewIds, decorViews);
        long dt = System.currentTimeMillis() - t0;
        if (dt >= 100) {
            Log.d("TESTFAIRYSDK", "Screen capture took " + dt + " ms on UI thread");
        }
    }
}
