package com.lanviza.utils;

/**
 * Process-wide flag telling whether recording is paused.
 */
public final class RecordingLock {
    /**
     * Volatile, so a pause set on one thread is seen by other threads on their next read.
     */
    private static volatile boolean paused = false;

    private RecordingLock() {
    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }
}
