/*
 * Drives periodic screen capture from a timer. On each tick, run checks the client, pause,
 * network, crash handling, session and foreground activity, then reports responsiveness. If the
 * task is not busy and the interval has passed, run either re-uploads the last failed screenshot
 * or posts a UiCaptureRunnable to the activity's UI thread. submitFrame takes a captured bitmap
 * and hands it to ScreenshotSender on a lowest-priority background thread. The package-private
 * fields are shared with ScreenshotSender and ScreenshotCallback: busy blocks overlapping
 * captures, lastCaptureTime paces them, and resendPending together with lastScreenshot holds a
 * failed upload for retry.
 */
package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.core.EventQueue;
import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.network.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.util.RootViewFinder;
import com.lanviza.util.ViewNode;
import com.lanviza.util.FrameComparator;
import com.lanviza.util.ResponsivenessReporter;
import com.lanviza.options.SessionOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

public final class ScreenshotTask extends TimerTask {

    /**
     * Static, so ids added through hideView apply to every task; UiCaptureRunnable passes this set
     * to each capture.
     */
    final static Set hiddenViewIds = new HashSet(8);

    final EventQueue eventSink;

    final SessionOptions settings;

    final CaptureListener callbacks;

    private boolean paused = false;

    private static final int STATE_IDLE = 0;
    private static final int STATE_BUSY = 1;

    /**
     * True from the start of a capture or resend until the sender or the callback ends it, and run
     * skips ticks in between.
     */
    boolean busy = false;

    /**
     * Time at which the last capture attempt ended, compared with the screenshot interval in run.
     */
    long lastCaptureTime = 0L;

    /**
     * Set by a failed upload; together with lastScreenshot it makes the next eligible tick resend
     * instead of capturing.
     */
    boolean resendPending = false;

    ApiClient restClient;

    CrashReport lastScreenshot;

    final SessionInfo session;

    final Handler handler;

    int sequence = 0;

    Bitmap pendingBitmap = null;

    ViewNode pendingViewNode = null;

    List networkAds = null;

    FrameComparator frameDiffer = null;

    final ViewTreeCapturer viewTraverser = new ViewTreeCapturer(new CaptureManager(this));


    public ScreenshotTask(EventQueue eventSink, SessionOptions settings, SessionInfo session, CaptureListener callbacks) {
        this.eventSink = eventSink;
        this.settings = settings;
        this.session = session;
        this.callbacks = callbacks;
        KeyValuePair response = session.getSession();
        // Without a session key pair, restClient stays null and run does nothing until configure
        // is called with one.
        configure(response);
        viewTraverser.setSecure(settings.isHideUserInput());

        // A dedicated lowest-priority looper keeps JPEG work off the UI and timer threads.
        HandlerThread thread = new HandlerThread("lanviza-screenshot-handler", android.os.Process.THREAD_PRIORITY_LOWEST);
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    public final void configure(KeyValuePair response) {
        if (response != null) {

            restClient = new ApiClient(response.getValue());
        }
    }

    /**
     * A view without an id adds View.NO_ID, which then matches every other view that lacks an id.
     */
    static public void hideView(View v) {
        addHiddenId(v.getId());
    }

    static public void addHiddenId(Integer id) {
        hiddenViewIds.add(id);
    }

    /**
     * A single sender instance, so its compression buffer is reused for every frame.
     */
    public Runnable sendRunnable = new ScreenshotSender(this);

    @Override
    public final void run() {
        if (restClient == null) {
            Log.d("TESTFAIRYSDK", "restClient is not set!!");
            return;
        }

        if (paused) {
            return;
        }

        // With video-only-wifi, no frames are taken while the network is not wifi.
        if (settings.isVideoOnlyWifiEnabled() && !NetworkUtils.isWifiConnected()) {
            return;
        }

        // Unlike the wifi gate, a missing connection is reported to the listener as a failure.
        if (settings.requiresNetworkCheck() && !NetworkUtils.isConnected()) {
            callbacks.onScreenshotFailed();
            return;
        }

        if (GlobalCrashHandler.isHandlingCrash()) {
            return;
        }

        if (!session.isSessionActive()) {
            return;
        }

        final View[] rootViews = RootViewFinder.getRootViews();
        if (rootViews == null || rootViews.length == 0) {
            return;
        }

        Activity activity = ViewHelper.findActivity(rootViews);
        if (activity == null) {
            return;
        }

        // Responsiveness is checked every tick, even when capture is then skipped as busy or too
        // soon.
        ResponsivenessReporter.report(rootViews, eventSink, settings);

        final List rootViewList = Arrays.asList(rootViews);
        
        if (busy) return;

        // Example: with an interval of 1000 ms, a last capture at 5000 and a tick at 5600, 600 <
        // 1000, so the tick is skipped.
        if (System.currentTimeMillis() - lastCaptureTime < settings.getScreenshotInterval()) return;

        // busy is set before the asynchronous work starts, so later ticks cannot begin a second
        // capture.
        if (resendPending && lastScreenshot != null) {
            busy = true;
            resend(lastScreenshot);
        } else {
            busy = true;

            activity.runOnUiThread(new UiCaptureRunnable(this, activity, rootViewList));
        }
    }

    private void resend(CrashReport screenshot) {
        try {
            Log.d("TESTFAIRYSDK", "Resending previous screenshot");
            // The original callback is reused, so the outcome updates this task just as the first
            // attempt would have.
            restClient.uploadScreenshot(screenshot.headers, screenshot.body, screenshot.callback);
        } catch (Throwable throwable) {
            Log.e("TESTFAIRYSDK", Constants.SCREENSHOT_SEND_FAILED);
            reset();
        }
    }

    private void markResendPending() {
        resendPending = true;
        busy = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    /**
     * Ends a cycle by clearing the retry state and the pending frame, and restarts the interval so
     * the next capture waits a full period.
     */
    final void reset() {
        resendPending = false;
        busy = false;
        lastScreenshot = null;
        pendingBitmap = null;
        lastCaptureTime = System.currentTimeMillis();
    }

    public final void setPaused(boolean is) {
        this.paused = is;
    }

    /**
     * Overwrites any frame the sender has not yet taken; the handler then runs ScreenshotSender on
     * the background thread.
     */
    public final void submitFrame(Bitmap decorViewBitmap) {
        pendingBitmap = decorViewBitmap;
        handler.post(sendRunnable);
    }

}
