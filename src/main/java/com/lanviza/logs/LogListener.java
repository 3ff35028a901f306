package com.lanviza.logs;

/**
 * Receives the log lines a LogMonitor reads, and is told when reading stops.
 */
public interface LogListener {
    void onLogLine(String level, String tag, String text);

    void onReadFailed();
}
