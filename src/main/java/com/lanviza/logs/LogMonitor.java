package com.lanviza.logs;

/**
 * Reads the device log on its own thread and hands each line to a listener. While paused, lines
 * are read but dropped.
 */
public abstract class LogMonitor implements Runnable {
    protected final LogListener listener;
    private volatile boolean paused = false;
    private Thread thread;

    protected LogMonitor(LogListener listener) {
        this.listener = listener;
    }

    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "lanviza-log-monitor");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Passes a line on unless the monitor is paused.
     */
    protected final void deliver(String level, String tag, String text) {
        if (!paused) {
            listener.onLogLine(level, tag, text);
        }
    }
}
