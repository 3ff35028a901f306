package com.lanviza.metrics;

import android.os.StatFs;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;
import com.lanviza.lifecycle.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports free and total bytes of the storage holding the session files while the session is
 * active, whenever they change.
 */
public final class ScreenTracker extends MetricCollector {

    private static final String KEY_FREE = "free";
    private static final String KEY_TOTAL = "total";

    private final SessionInfo sessionInfo;
    private long lastFree = -1L;
    private long lastTotal = -1L;

    public ScreenTracker(EventQueue queue, SessionInfo sessionInfo) {
        super(queue);
        this.sessionInfo = sessionInfo;
    }

    @Override
    public final void collect() {
        try {
            if (!sessionInfo.isSessionActive() || sessionInfo.getFilesDirPath() == null) {
                return;
            }
            StatFs stat = new StatFs(sessionInfo.getFilesDirPath());
            long blockSize = stat.getBlockSize();
            long free = stat.getAvailableBlocks() * blockSize;
            long total = stat.getBlockCount() * blockSize;
            if (free != lastFree || total != lastTotal) {
                lastFree = free;
                lastTotal = total;
                Map<String, Object> props = new HashMap<String, Object>(2);
                props.put(KEY_FREE, free);
                props.put(KEY_TOTAL, total);
                getEventQueue().addEvent(new Event(21, props));
            }
        } catch (Throwable ignored) {
        }
    }
}
