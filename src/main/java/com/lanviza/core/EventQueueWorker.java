package com.lanviza.core;

import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.network.NetworkUtils;
import com.lanviza.network.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Worker thread of an EventQueue. Every FLUSH_INTERVAL_MS, or when flushed, it sends the pending
 * events in batches to the endpoint, or saves them to disk when offline, when data may go over
 * wifi only and there is none, or when a send fails.
 */
final class EventQueueWorker extends Thread {

    private final EventQueue queue;

    private final Object signal = new Object();

    private boolean flushRequested = false;

    /**
     * Time of the last failed send; after a failure the next send waits sendDelayMs.
     */
    private long lastFailureTime = 0L;

    EventQueueWorker(EventQueue queue) {
        super("lanviza-events");
        this.queue = queue;
        // Daemon, so the worker never keeps the process alive.
        setDaemon(true);
    }

    /**
     * Wake the worker up to process pending events now.
     */
    final void flush() {
        synchronized (signal) {
            // The flag keeps a flush that arrives while the worker is busy. The next loop then
            // skips the wait.
            flushRequested = true;
            signal.notifyAll();
        }
    }

    /**
     * Events may be sent from now on. Nothing is sent here: the caller sets the endpoint client
     * right after this and then flushes.
     */
    final void sendEvents(String token) {
        Log.v(SdkConstants.logTag, "Events of session " + token + " will be sent");
        synchronized (signal) {
            queue.started = true;
        }
    }

    @Override
    public final void run() {
        while (true) {
            try {
                synchronized (signal) {
                    if (!flushRequested) {
                        // A spurious or early wakeup only causes an extra pass, since process
                        // checks readiness first.
                        signal.wait(EventQueue.FLUSH_INTERVAL_MS);
                    }
                    flushRequested = false;
                }
                process();
            } catch (InterruptedException e) {
                // Interruption is the only way the loop ends.
                return;
            } catch (Throwable t) {
                // Any other failure is logged, and the loop goes on at the next interval.
                Log.e(SdkConstants.logTag, "Event queue worker failed", t);
            }
        }
    }

    private void process() throws JSONException {
        if (queue.offlineMode) {
            // no server, everything goes to disk
            saveAll(queue.config != null ? queue.config.getKey() : EventQueue.ANONYMOUS_TOKEN);
            return;
        }

        String token;
        synchronized (signal) {
            if (queue.config == null || !queue.started || queue.client == null || queue.sending) {
                // not ready yet, or a batch is on its way: keep events queued
                return;
            }
            // After a failure, sending waits until sendDelayMs has passed since the last failure.
            if (queue.retryCount > 0 && System.currentTimeMillis() - lastFailureTime < queue.sendDelayMs) {
                return;
            }
            token = queue.config.getKey();
            if (queue.listener != null && queue.listener.isDataOnlyWifiEnabled() && !NetworkUtils.isWifiConnected()) {
                // data goes over wifi only: keep it for the background uploader
                saveAll(token);
                return;
            }
            // Set under the lock, so at most one batch is in flight. It is cleared in onSent, or
            // below when nothing was taken.
            queue.sending = true;
        }

        String json = takeJsonBatch();
        if (json == null) {
            synchronized (signal) {
                queue.sending = false;
            }
            return;
        }
        Log.v(SdkConstants.logTag, "Sending " + json.length() + " bytes of events");
        queue.client.sendEvents("20160301-1ce8ffa9", token, json, new SendCallback(token, json));
    }

    private void saveAll(String token) throws JSONException {
        List batch;
        // Saved batch by batch until the queue is empty.
        while (!(batch = queue.takeBatch(EventQueue.MAX_BATCH_SIZE)).isEmpty()) {
            queue.saveToDisk(token, EventQueue.toJsonArray(batch).toString());
        }
    }

    /**
     * Takes up to MAX_BATCH_SIZE events whose JSON stays within MAX_EVENTS_BYTES; events left over
     * go back to the front of the queue. Returns null when nothing is pending.
     */
    private String takeJsonBatch() throws JSONException {
        List batch = queue.takeBatch(EventQueue.MAX_BATCH_SIZE);
        if (batch.isEmpty()) {
            return null;
        }
        String json = EventQueue.toJsonArray(batch).toString();
        // Halved until it fits. For example, 40 events at twice the limit keep 20, then 10 if
        // still too long. A single event is sent even when larger.
        while (json.length() > EventQueue.MAX_EVENTS_BYTES && batch.size() > 1) {
            int keep = batch.size() / 2;
            synchronized (queue.queueLock) {
                // The held-back half goes back in front, so event order is kept.
                queue.pendingEvents.addAll(0, batch.subList(keep, batch.size()));
            }
            batch = new ArrayList(batch.subList(0, keep));
            json = EventQueue.toJsonArray(batch).toString();
        }
        return json;
    }

    private void onSent(boolean success, String token, String json) {
        boolean more;
        synchronized (signal) {
            queue.sending = false;
            if (success) {
                queue.retryCount = 0;
                queue.sendDelayMs = EventQueue.RETRY_DELAY_MS;
            } else {
                queue.retryCount++;
                // Doubles per failure, capped at 60000 ms. From 5000 ms it goes to 10000, 20000,
                // 40000, then 60000.
                queue.sendDelayMs = Math.min(queue.sendDelayMs * 2, 60000);
                lastFailureTime = System.currentTimeMillis();
            }
        }
        if (!success) {
            // keep the batch for the background uploader
            queue.saveToDisk(token, json);
            return;
        }
        synchronized (queue.queueLock) {
            more = !queue.pendingEvents.isEmpty();
        }
        if (more) {
            // While events remain after a success, the next batch goes at once instead of after an
            // interval.
            flush();
        }
    }

    /**
     * Result of one batch upload.
     */
    private final class SendCallback extends ResponseCallback {
        private final String token;
        private final String json;

        SendCallback(String token, String json) {
            this.token = token;
            this.json = json;
        }

        @Override
        public void onSuccess(String response) {
            onSent(true, token, json);
        }

        @Override
        public void onFailure(Throwable error, String response) {
            Log.e(SdkConstants.logTag, "Could not send events: " + response, error);
            onSent(false, token, json);
        }
    }
}
