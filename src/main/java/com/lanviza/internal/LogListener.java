package com.lanviza.internal;

import com.lanviza.Event;
import com.lanviza.logs.LogcatReader;
import com.lanviza.logs.LogFileReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns log lines into events; some tags also carry commands.
 */
final class LogListener implements com.lanviza.logs.LogListener {
    private Bootstrap bootstrap;

    LogListener(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void onLogLine(String level, String tag, String payload) {
        try {
            // Payload must be an integer view id; a non-numeric payload throws, is swallowed, and
            // the line is not enqueued.
            if (tag.equals("lanviza-secure-viewid")) {
                Integer id = Integer.valueOf(payload);
                this.bootstrap.knownViews.add(id);
                com.lanviza.capture.ScreenshotTask.addHiddenId(id);

            } else {
                // Correlation lines are still enqueued as ordinary log events below.
                if (tag.equals("lanviza-correlation-id") || tag.equals("lanviza-correlation")) {
                    // Only the first correlation id is kept and sent; later ones are logged and
                    // ignored.
                    if (null == this.bootstrap.correlationId) {
                        this.bootstrap.correlationId = payload;
                        this.bootstrap.sendCorrelationId();

                    } else {
                        this.bootstrap.logVerbose("Correlation id already sent, ignoring request");
                    }
                }

                // Only enqueue if tag is not generic android/linux system calls
                if (!tag.equals("dalvikvm") && !tag.equals("libc") && !tag.equals("memmalloc") && !tag.equals("NativeCrypto")) {
                    Map<String, Object> eventParameters = new HashMap<>(4);
                    eventParameters.put("level", level);
                    eventParameters.put("tag", tag);
                    eventParameters.put("text", payload);

                    Event event = new Event(1, eventParameters);
                    this.bootstrap.eventQueue.addEvent(event);
                }
            }

        } catch (Exception | OutOfMemoryError ignore) {
        }
    }

    @Override
    public final void onReadFailed() {
        if (this.bootstrap.logMonitor instanceof LogFileReader) {
            this.bootstrap.logVerbose("LogFileReader fail, start LogcatReader");
            this.bootstrap.logMonitor = new LogcatReader(this);
            this.bootstrap.logMonitor.start();
        } else {
            this.bootstrap.eventQueue.addEvent(Bootstrap.createLifecycleEvent(3));
            this.bootstrap.eventQueue.flush();
        }
    }
}
