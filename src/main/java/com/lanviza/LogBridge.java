/*
 * Routes each line from a log reader. Two special tags hide a view from screenshots or pass a
 * correlation ID to the session manager, and four system tags are dropped. Every other line is
 * queued on the manager's event queue as a type 1 event. When reading fails, a file-based reader
 * is swapped for a logcat reader; otherwise a type 3 event is queued and the queue is flushed.
 */
package com.lanviza;

import com.lanviza.capture.ScreenshotTask;
import com.lanviza.logs.LogcatReader;
import com.lanviza.logs.LogFileReader;
import com.lanviza.logs.LogListener;

import java.util.HashMap;
import java.util.Map;

final class LogBridge implements LogListener {
    private LanviZaSessionManager app;

    LogBridge(LanviZaSessionManager app) {
        this.app = app;
    }

    @Override
    public final void onLogLine(String level, String tag, String text) {
        try {
            //check for correlation expressions
            boolean used = false;
            if ("lanviza-secure-viewid".equals(tag)) {
                // Non-numeric text throws NumberFormatException here, and the catch below drops
                // the line silently.
                int viewId = Integer.valueOf(text);
                ScreenshotTask.addHiddenId(viewId);
                used = true;
            } else if ("lanviza-correlation-id".equals(tag)
                    || "lanviza-correlation".equals(tag)) {
                app.sendCorrelationId(text);
                used = true;
            }

            // Lines from these system tags are not recorded
            if (!used && (tag.equals("dalvikvm")
                    || tag.equals("libc")
                    || tag.equals("memmalloc")
                    || tag.equals("NativeCrypto"))) {
                used = true;
            }

            // Lines consumed above are never queued, so view-ID and correlation lines never appear
            // in the recorded log.
            if (!used) {
                Map <String, String> logs = new HashMap<String, String>(4);
                logs.put("level", level);
                logs.put("tag", tag);
                logs.put("text", text);
                Event event = new Event(1, logs);
                app.eventQueue.addEvent(event);
            }
        } catch (Exception ignored) {
            // Ignore
        } catch (OutOfMemoryError ignored) {
            // Ignore
        }
    }

    @Override
    public final void onReadFailed() {
        if (app.logMonitor instanceof LogFileReader) {
            // Reading the log file failed, fall back to the logcat reader
            LanviZaSessionManager.logDebug("LogFileReader fail, start LogcatReader");
            // The new reader gets this same bridge, so its lines and failures come back here; if
            // it also fails, the else branch runs.
            app.logMonitor = new LogcatReader(this);
            app.logMonitor.start();
        } else {
            app.eventQueue.addEvent(LanviZaSessionManager.createTypedEvent(3));

            // Flush the event queue
            app.eventQueue.flush();
        }
    }
}
