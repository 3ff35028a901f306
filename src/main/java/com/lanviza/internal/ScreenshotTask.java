package com.lanviza.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.Event;
import com.lanviza.capture.CrashReport;
import com.lanviza.capture.ViewHelper;
import com.lanviza.capture.ViewRegion;
import com.lanviza.network.ApiClient;
import com.lanviza.util.BitmapChecker;
import com.lanviza.util.ViewNode;
import com.lanviza.util.FrameComparator;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the last captured screenshot of the session.
 */
final class ScreenshotTask implements Runnable {

    /**
     * The JPEG stream is reused across runs and reset before each compression, so one task must
     * not run twice at once.
     */
    private Bootstrap bootstrap;
    private ByteArrayOutputStream jpegBuffer;

    ScreenshotTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
        this.jpegBuffer = new ByteArrayOutputStream();

    }

    @Override
    public final void run() {
        // Three outcomes: no frame, which ends capture; a frame unchanged since the last
        // comparator, which drops it; or a changed frame, which is uploaded.
        if (null == this.bootstrap.lastScreenshot) {
            // No screenshot available
            this.bootstrap.clearScreenshotBusy();

        } else if (null != this.bootstrap.frameComparator && !this.bootstrap.frameComparator.hasChanged(this.bootstrap.lastScreenshot)) {
            // Screen has not changed since the last frame
            this.bootstrap.lastScreenshot = null;
            this.bootstrap.pendingScreenshot = null;
            this.bootstrap.clearScreenshotBusy();
            // Recording the event time here lets the next capture treat the screen as active
            // again.
            this.bootstrap.lastScreenshotTime = System.currentTimeMillis();

        } else {
            // The comparator is rebuilt from this frame before the blank check, so even a blank
            // frame becomes the reference for the next comparison.
            this.bootstrap.frameComparator = new FrameComparator(this.bootstrap.lastScreenshot);

            String activityName = this.bootstrap.currentScreenName;
            Bitmap bitmap = this.bootstrap.lastScreenshot;
            // The view hierarchy is optional; when it is null, no hierarchy event is queued.
            ViewNode hierarchy = this.bootstrap.pendingScreenshot;

            if (BitmapChecker.isBlank(bitmap)) {
                this.bootstrap.logVerbose(Constants.BLANK_SCREENSHOT_MSG);
                this.bootstrap.lastScreenshot = null;
                this.bootstrap.pendingScreenshot = null;
                this.bootstrap.clearScreenshotBusy();
                this.bootstrap.lastScreenshotTime = System.currentTimeMillis();

            } else {
                try {
                    long currentTime = System.currentTimeMillis();
                    // Only the compression time goes into glTimings; currentTime is the timestamp
                    // that is uploaded.
                    long compressionStart = System.currentTimeMillis();
                    this.jpegBuffer.reset();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, Bootstrap.options.getJpegQuality(), this.jpegBuffer);

                    this.bootstrap.glTimings.processTime += System.currentTimeMillis() - compressionStart;
                    // Incremented once, so the hierarchy event and the screenshot upload share the
                    // same seq and can be paired.
                    this.bootstrap.eventSeq += 1;

                    if (null != hierarchy) {
                        Map<String, Object> event_data = new HashMap<>(2);
                        event_data.put("seq", this.bootstrap.eventSeq);
                        event_data.put("viewNode", hierarchy);

                        Event event = new Event(23, event_data);
                        this.bootstrap.eventQueue.addEvent(event);
                    }

                    Map<String, String> params = new HashMap<>(8);
                    params.put("sessionToken", this.bootstrap.session.getKey());
                    params.put("seq", String.valueOf(this.bootstrap.eventSeq));
                    params.put("timestamp", String.valueOf(currentTime));
                    params.put(Constants.ACTIVITY_KEY, activityName);
                    // Type 0 marks this post as a screenshot.
                    params.put("type", String.valueOf(0));

                    List<ViewRegion> regions = this.bootstrap.getViewRegions();
                    // Ad info describes only the first region.
                    if (null != regions && regions.size() > 0) {
                        addAdInfo(regions, params);
                    }

                    // Given the compressed size, which toByteArray below copies exactly.
                    ScreenshotUploadCallback uploadProgress = new ScreenshotUploadCallback(this.bootstrap, this.jpegBuffer.size());

                    byte[] bytes = this.jpegBuffer.toByteArray();
                    // The same params and bytes go to the report and are also posted directly.
                    this.bootstrap.failedUpload = new CrashReport(params, bytes, uploadProgress);

                    ApiClient apiClient = new ApiClient(this.bootstrap.session.getValue());
                    apiClient.uploadScreenshot(params, bytes, uploadProgress);

                    this.bootstrap.logVerbose(Constants.SCREENSHOT_LOG_PREFIX + activityName);

                } catch (Throwable t) {
                    Log.e("TESTFAIRYSDK", Constants.SCREENSHOT_ERROR_MSG);
                    this.bootstrap.resetScreenshotState();
                }
            }
        }
    }

    /**
     * Repeats the non-null branch of run() step for step; changes made to one should be made to
     * both.
     */
    private void uploadScreenshot(String activityName, Bitmap bitmap, ViewNode hierarchy) {
        if (BitmapChecker.isBlank(bitmap)) {
            this.bootstrap.logVerbose(Constants.BLANK_SCREENSHOT_MSG);
            this.bootstrap.lastScreenshot = null;
            this.bootstrap.pendingScreenshot = null;
            this.bootstrap.clearScreenshotBusy();
            this.bootstrap.lastScreenshotTime = System.currentTimeMillis();
        } else {
            try {
                long currentTime = System.currentTimeMillis();
                long compressionStart = System.currentTimeMillis();
                this.jpegBuffer.reset();

                bitmap.compress(Bitmap.CompressFormat.JPEG, Bootstrap.options.getJpegQuality(), this.jpegBuffer);

                this.bootstrap.glTimings.processTime += System.currentTimeMillis() - compressionStart;
                this.bootstrap.eventSeq += 1;

                if (null != hierarchy) {
                    Map<String, Object> event_data = new HashMap<>(2);
                    event_data.put("seq", this.bootstrap.eventSeq);
                    event_data.put("viewNode", hierarchy);

                    Event event = new Event(23, event_data);
                    this.bootstrap.eventQueue.addEvent(event);
                }

                Map<String, String> params = new HashMap<>(8);
                params.put("sessionToken", this.bootstrap.session.getKey());
                params.put("seq", String.valueOf(this.bootstrap.eventSeq));
                params.put("timestamp", String.valueOf(currentTime));
                params.put(Constants.ACTIVITY_KEY, activityName);
                params.put("type", String.valueOf(0));

                List<ViewRegion> regions = this.bootstrap.getViewRegions();
                if (null != regions && regions.size() > 0) {
                    addAdInfo(regions, params);
                }

                ScreenshotUploadCallback uploadProgress = new ScreenshotUploadCallback(this.bootstrap, this.jpegBuffer.size());

                byte[] bytes = this.jpegBuffer.toByteArray();
                this.bootstrap.failedUpload = new CrashReport(params, bytes, uploadProgress);

                ApiClient apiClient = new ApiClient(this.bootstrap.session.getValue());
                apiClient.uploadScreenshot(params, bytes, uploadProgress);

                this.bootstrap.logVerbose(Constants.SCREENSHOT_LOG_PREFIX + activityName);

            } catch (Throwable t) {
                Log.e("TESTFAIRYSDK", Constants.SCREENSHOT_ERROR_MSG);
                this.bootstrap.resetScreenshotState();
            }
        }
    }

    /**
     * Adds an "extra" parameter: URI-encoded JSON {"ads":[{network, rect:[l,t,r,b],
     * destinationUrl?}]} built from regions.get(0); regions must be non-empty.
     */
    private void addAdInfo(List<ViewRegion> regions, Map<String, String> params) throws JSONException {
        String destinationUrl = null;
        // Only the first WebView under the region supplies a destination URL, and only if its URL
        // was recorded earlier.
        List<WebView> webViews = ViewHelper.findViewsByClass(regions.get(0).getView(), WebView.class);
        if (null != webViews && webViews.size() > 0) {
            WebView webView = webViews.get(0);
            if (this.bootstrap.webViewUrls.containsKey(webView)) {
                destinationUrl = (String) this.bootstrap.webViewUrls.get(webView);

            }
        }
        JSONObject regionsObject = new JSONObject();
        JSONArray adsArray = new JSONArray();
        JSONObject adObject = new JSONObject();

        adObject.put("network", regions.get(0).getName());

        JSONArray rect = new JSONArray();
        rect.put(regions.get(0).getBounds().left);
        rect.put(regions.get(0).getBounds().top);
        rect.put(regions.get(0).getBounds().right);
        rect.put(regions.get(0).getBounds().bottom);

        adObject.put("rect", rect);
        if (null != destinationUrl) {
            adObject.put("destinationUrl", destinationUrl);
        }

        adsArray.put(adObject);
        regionsObject.put("ads", adsArray);
        params.put("extra", Uri.encode(regionsObject.toString()));
    }
}
