/*
 * Turns a captured frame into an uploaded JPEG on the task's background handler thread, where
 * ScreenshotTask.submitFrame posts it. run drops a frame that is unchanged from the previous one.
 * sendScreenshot then skips blank frames, scales and compresses the bitmap, numbers it and queues
 * its view tree as an event. It builds upload headers with optional ad details, keeps the request
 * on the task for a possible resend, and uploads it with a ScreenshotCallback. All state lives in
 * the owning ScreenshotTask. The unchanged-frame and blank-frame exits clear busy and restart the
 * capture interval so a later tick can try again.
 */
package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.Event;
import com.lanviza.util.RootViewFinder;
import com.lanviza.util.BitmapChecker;
import com.lanviza.util.ViewNode;
import com.lanviza.util.FrameComparator;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenshotSender implements Runnable {

    /**
     * Reused across frames and cleared before each compression, so only one frame can be encoded
     * at a time.
     */
    private ByteArrayOutputStream buffer;

    private ScreenshotTask owner;

    /**
     * Maps WebViews to URLs with weak keys, so an entry disappears once its WebView is garbage
     * collected.
     */
    private final WeakHashMap webUrls;

    ScreenshotSender(ScreenshotTask outer) {
        this.owner = outer;
        buffer = new ByteArrayOutputStream();
        webUrls = new WeakHashMap(2);
    }

    @Override
    public final void run() {
        // With no frame to send, the task is freed without touching the interval, so the next tick
        // may capture at once.
        if (owner.pendingBitmap == null) {
            owner.busy = false;
            return;
        }

        // The first frame has no comparator and passes this check; an unchanged frame is dropped
        // but still counts as a capture for pacing.
        if (owner.frameDiffer != null && !owner.frameDiffer.hasChanged(owner.pendingBitmap)) {
            owner.pendingBitmap = null;
            owner.pendingViewNode = null;
            owner.busy = false;
            owner.lastCaptureTime = System.currentTimeMillis();
            return;
        }

        // The next frame is compared against this one, even if the upload below fails.
        owner.frameDiffer = new FrameComparator(owner.pendingBitmap);

        // The activity name comes from the root views as they are now, not from when the frame was
        // captured.
        Activity curActivity = ViewHelper.findActivity(RootViewFinder.getRootViews());
        if (curActivity != null) {
            String activityName = curActivity.getClass().getName();
            sendScreenshot(activityName, owner.pendingBitmap, owner.pendingViewNode);
        }
    }

    private void sendScreenshot(String activityName, Bitmap decorViewBitmap, ViewNode viewNode) {
        // A blank frame is skipped like an unchanged one, with no sequence number and no upload.
        if (BitmapChecker.isBlank(decorViewBitmap)) {
            Log.d("TESTFAIRYSDK", Constants.BLANK_SCREENSHOT_SKIPPED);
            owner.pendingBitmap = null;
            owner.pendingViewNode = null;
            owner.busy = false;
            owner.lastCaptureTime = System.currentTimeMillis();
            return;
        }

        try {
            long timeStampStart = System.currentTimeMillis();

            buffer.reset();

            int qualityJpg = owner.settings.getJpegQuality();

            // Example: 1080x1920 at scale 0.5 becomes 540x960; the casts truncate, and a size of
            // zero makes createScaledBitmap throw, which the catch below handles.
            decorViewBitmap = Bitmap.createScaledBitmap(
                    decorViewBitmap,
                    (int) (decorViewBitmap.getWidth() * owner.settings.getVideoScale()),
                    (int) (decorViewBitmap.getHeight() * owner.settings.getVideoScale()),
                    true);

            decorViewBitmap.compress(Bitmap.CompressFormat.JPEG, qualityJpg, buffer);

            // Incremented before use, so the first frame is 1 and the view event and the headers
            // carry the same number.
            owner.sequence++;

            // The view tree goes out as a separate queued event, tied to this frame by seq.
            if (viewNode != null) {
                Map viewAttr = new HashMap(2);

                viewAttr.put("seq", owner.sequence);
                viewAttr.put("viewNode", viewNode);

                Event viewCreated = new Event(23, viewAttr);

                owner.eventSink.addEvent(viewCreated);
            }

            Map headers = new HashMap(8);

            headers.put("sessionToken", owner.session.getSession().getKey());
            headers.put("seq", String.valueOf(owner.sequence));
            headers.put("timestamp", String.valueOf(timeStampStart));
            headers.put(Constants.ACTIVITY_KEY, activityName);
            headers.put("type", String.valueOf(0));

            // Only the first ad region is described, and its first WebView supplies a destination
            // URL if one has been recorded for it.
            if (owner.networkAds != null && owner.networkAds.size() > 0) {

                List networkAds = owner.networkAds;
                List webViews = ViewHelper.findViewsByClass(((ViewRegion) networkAds.get(0)).getView(), WebView.class);
                String url = null;
                if (webViews != null && webViews.size() > 0) {
                    WebView wv = (WebView) webViews.get(0);
                    if (webUrls.containsKey(wv)) {
                        url = (String) webUrls.get(wv);
                    }
                }

                JSONObject extra = new JSONObject();
                JSONArray ads = new JSONArray();
                JSONObject ad = new JSONObject();
                ad.put("network", ((ViewRegion) networkAds.get(0)).getName());

                JSONArray rect = new JSONArray();
                // rect holds the region's bounds in the order left, top, right, bottom.
                rect.put(((ViewRegion) networkAds.get(0)).getBounds().left);
                rect.put(((ViewRegion) networkAds.get(0)).getBounds().top);
                rect.put(((ViewRegion) networkAds.get(0)).getBounds().right);
                rect.put(((ViewRegion) networkAds.get(0)).getBounds().bottom);

                ad.put("rect", rect);
                if (url != null)
                    ad.put("destinationUrl", url);

                ads.put(ad);
                extra.put("ads", ads);
                // Uri.encode percent-escapes the JSON so that it fits in a single header value.
                headers.put("extra", Uri.encode(extra.toString()));
            }

            // The size is read before toByteArray, and both reflect the same compressed bytes.
            ScreenshotCallback callback = new ScreenshotCallback(owner, buffer.size());

            byte[] body = buffer.toByteArray();

            // Stored before uploading, so that after a failure the callback sets resendPending and
            // ScreenshotTask.run resends these same headers and bytes.
            owner.lastScreenshot = new CrashReport(headers, body, callback);

            owner.restClient.uploadScreenshot(headers, body, callback);

            Log.d("TESTFAIRYSDK", Constants.SCREENSHOT_SENT + activityName);

        } catch (Throwable t) {

            // Any error, including JSON or scaling failures, drops the frame and any pending
            // resend through reset.
            Log.e("TESTFAIRYSDK", Constants.SCREENSHOT_SEND_FAILED);
            owner.reset();

        }
    }

    private void putAdExtra(List networkAds, Map headers) throws JSONException {

        List webViews = ViewHelper.findViewsByClass(((ViewRegion) networkAds.get(0)).getView(), WebView.class);
        String url = null;
        if (webViews != null && webViews.size() > 0) {
            WebView wv = (WebView) webViews.get(0);
            if (webUrls.containsKey(wv)) {
                url = (String) webUrls.get(wv);
            }
        }

        JSONObject extra = new JSONObject();
        JSONArray ads = new JSONArray();
        JSONObject ad = new JSONObject();
        ad.put("network", ((ViewRegion) networkAds.get(0)).getName());

        JSONArray rect = new JSONArray();
        rect.put(((ViewRegion) networkAds.get(0)).getBounds().left);
        rect.put(((ViewRegion) networkAds.get(0)).getBounds().top);
        rect.put(((ViewRegion) networkAds.get(0)).getBounds().right);
        rect.put(((ViewRegion) networkAds.get(0)).getBounds().bottom);

        ad.put("rect", rect);
        if (url != null)
            ad.put("destinationUrl", url);

        ads.put(ad);
        extra.put("ads", ads);
        headers.put("extra", Uri.encode(extra.toString()));
    }

}
