package com.lanviza.core;

import android.util.Log;

import com.lanviza.Event;
import com.lanviza.KeyValuePair;
import com.lanviza.capture.ViewRegion;
import com.lanviza.network.ApiClient;
import com.lanviza.options.SessionOptions;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Queue of events are processed and sent to the server by this class.
 */
public final class EventQueue {

    private static final String EVENTS_TYPE = "events";

    private static final String EVENT_FILE_PREFIX = "lanviza-events";

    // how many events to keep in the queue, and discard on overhead
    private static final int MAX_QUEUED_EVENTS = 256;

    // checkpoint queue flush delay
    static final int FLUSH_INTERVAL_MS = 15000;

    /**
     * Starting value for sendDelayMs.
     */
    static final int RETRY_DELAY_MS = 1000;

    // how many events to collect before trying to send
    static final int MAX_BATCH_SIZE = 50;

    // how big can the JSON be per-batch
    static final int MAX_EVENTS_BYTES = (10 * 1000); // 10kb max

    /**
     * Anonymous token to group files saved by the queue.
     */
    static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();

    /**
     * Path to offline storage.
     */
    File offlineDir;

    /**
     * Session recorder configuration, might be null.
     */
    KeyValuePair config;

    /**
     * Session listener.
     */
    SessionOptions listener;

    /**
     * Internal API client.
     */
    ApiClient client;

    /**
     * Events queue where calling <code>sendEvents</code> send all events to the server.
     */
    Vector pendingEvents = new Vector();

    /**
     * Internal events lock.
     */
    final Object queueLock = new Object();

    /**
     * Worker thread, sending all events and performing other interval tasks.
     */
    private EventQueueWorker worker = new EventQueueWorker(this);

    /**
     * List of all files saved to disk.
     */
    List savedPaths = new Vector();

    /**
     * File counter to keep each save file unique.
     */
    int fileCounter = 0;

    /**
     * Events queue was started.
     */
    boolean started = false;

    /**
     * Events queue was disabled.
     */
    private boolean disabled = false;

    /**
     * Delay between sending events, and chain failure counter to increase the delay between each.
     */
    int sendDelayMs = RETRY_DELAY_MS;
    int retryCount;

    /**
     * Background sending status.
     */
    boolean sending = false;

    // true if we cannot contact the server
    boolean offlineMode = false;

    /**
     * Create the events queue and start its worker thread.
     */
    public EventQueue() {
        // start worker thread
        worker.start();
    }

    /**
     * Disable the events queue and ignore all events from being sent.
     */
    public final void disable(boolean shouldBail) {
        // shouldBail is ignored; disabling only stops addEvent from queueing.
        this.disabled = true;
    }

    public final void setOfflineDir(File file) {
        offlineDir = file;
    }

    /**
     * @return True if we are not collecting or sending session data.
     */
    private boolean isDisabled() {
        return disabled;
    }

    /**
     * Clear the in-memory queue of events pending to send.
     */
    public final void clearPending() {
        synchronized (queueLock) {
            pendingEvents.clear();
        }
    }

    /**
     * Set this session to offline-mode.
     */
    public final void enableOfflineMode() {
        Log.v("TESTFAIRYSDK", "Enabling offline-mode for this session");
        offlineMode = true;
        // Flushes right away so pending events go to disk now instead of waiting for the interval.
        flush();
    }

    /**
     * Set the session recorder configuration.
     *
     * @param config A given configuration.
     */
    public final void setConfig(KeyValuePair config) {
        this.config = config;
    }

    /**
     * Set the client session listener.
     *
     * @param listener A given listener.
     */
    public final void setListener(SessionOptions listener) {
        this.listener = listener;
    }

    /**
     * Flush all events to disk or to the server, according to whether we are in offline mode
     * or not.
     */
    public final void flush() {
        if (null != worker) worker.flush();
    }

    /**
     * Send all pending events to the endpoint.
     */
    public final void sendEvents() {
        // Without a config nothing is sent and events stay queued.
        if (null != config) worker.sendEvents(config.getKey());
    }

    public final void setClient(ApiClient apiClient) {
        this.client = apiClient;
    }

    /**
     * Add a new event to the events queue.
     *
     * @param event A given event.
     */
    public final void addEvent(Event event) {
        if (!isDisabled()) {
            synchronized (queueLock) {
                if (pendingEvents.size() < MAX_QUEUED_EVENTS) {
                    pendingEvents.add(event);
                }
            }
        }
    }

    /**
     * Return a list of events as a JSON array object.
     *
     * @param events A given list of events.
     * @return JSON array object.
     * @throws JSONException If an error occurred during JSON serialization.
     */
    static JSONArray toJsonArray(List events) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            Event event = (Event) iterator.next();
            jsonArray.put(event.toJson());
        }
        return jsonArray;
    }

    // take events from input queue into our batch,
    // up to maxCount events
    List takeBatch(int maxCount) {
        // Removes events from the shared queue; the caller owns the batch and must send or save
        // it, or they are lost.
        List result = new Vector(maxCount);
        synchronized (queueLock) {
            while (maxCount > 0 && pendingEvents.size() > 0) {
                result.add(pendingEvents.remove(0));
                maxCount--;
            }
        }
        return result;
    }

    /**
     * Save a given batch of events to disk.
     *
     * @param token     Unique file descriptor, usually associated with the session token.
     * @param eventJson Stringified JSON of events.
     */
    void saveToDisk(String token, String eventJson) {
        if (null == offlineDir) {
            Log.v("TESTFAIRYSDK", "Cannot save events to disk, path is not defined");
            return;
        }
        // The counter is padded to six digits, so 7 gives "000007" and names sort in write order
        // up to 999999.
        fileCounter++;
        // The name layout lanviza-events.<token>.<counter> is what extractToken and
        // BackgroundUploader parse.
        String filename = offlineDir.getAbsolutePath() + "/" + EVENT_FILE_PREFIX + "." + token + "." + String.format("%06d", fileCounter);
        Log.v("TESTFAIRYSDK", "Writing " + eventJson.length() + " bytes to disk at " + filename);
        try {
            byte[] data = eventJson.getBytes("UTF-8");
            ViewRegion.writeFile(new File(filename), data);
            // This second count uses the platform charset and may differ from the UTF-8 bytes that
            // were written.
            Log.v("TESTFAIRYSDK", "Saved to disk " + eventJson.getBytes().length + " bytes");
            synchronized (queueLock) {
                // Only paths that were written successfully are recorded.
                savedPaths.add(filename);
            }
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Could not save persistent data for token " + token, e);
        }
    }

    /**
     * Extract a token from a filename, expects the <code>lanviza-events</code> prefix.
     *
     * @param filePath A given file path to be searched.
     * @return The session token string or null if the path could not be parsed.
     */
    private static String extractToken(String filePath) {
        // Same parsing rule as BackgroundUploader.extractToken, working on a path string.
        int dotIdx = filePath.lastIndexOf("/" + EVENT_FILE_PREFIX + ".");
        if (dotIdx >= 0) {
            dotIdx += ("/" + EVENT_FILE_PREFIX + ".").length();
            int secondDotIdx = filePath.indexOf('.', dotIdx);
            if (secondDotIdx > 0) {
                return filePath.substring(dotIdx, secondDotIdx);
            }
        }
        Log.e("TESTFAIRYSDK", "Could not parse token from " + filePath);
        return null;
    }

}
