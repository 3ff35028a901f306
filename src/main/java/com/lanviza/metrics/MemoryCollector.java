/*
 * Reports this process's memory use. Each collect asks ActivityManager for the memory info of the
 * process's own pid. It queues an event with total PSS, shared dirty and private dirty only when
 * any of the three differs from the last reported values.
 */
package com.lanviza.metrics;

import android.app.ActivityManager;
import android.os.Debug;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

public final class MemoryCollector extends MetricCollector {

    private static final String KEY_PSS = "pss";
    private static final String KEY_SHARED = "shared";
    private static final String KEY_PRIVATE = "private";

    private ActivityManager activityManager;
    /**
     * Built once with the single pid, since getProcessMemoryInfo takes an array of pids.
     */
    private int[] pids;
    /**
     * -1 marks that nothing has been reported yet, so the first real reading differs and is sent.
     */
    private int lastPss = -1;
    private int lastShared = -1;
    private int lastPrivate = -1;

    public MemoryCollector(EventQueue queue, ActivityManager manager) {
        super(queue);
        this.activityManager = manager;
        this.pids = new int[]{android.os.Process.myPid()};
    }

    @Override
    public final void collect() {
        try {
            Debug.MemoryInfo[] memoryInfo = this.activityManager.getProcessMemoryInfo(this.pids);
            // Index 0 is the entry for the only pid that was asked for.
            if(this.lastPss != memoryInfo[0].getTotalPss() || this.lastShared != memoryInfo[0].getTotalSharedDirty() || this.lastPrivate != memoryInfo[0].getTotalPrivateDirty()) {
                // All three are stored before queueing, so the next tick compares against exactly
                // what this event carries.
                this.lastPss = memoryInfo[0].getTotalPss();
                this.lastShared = memoryInfo[0].getTotalSharedDirty();
                this.lastPrivate = memoryInfo[0].getTotalPrivateDirty();
                Map props = new HashMap(4);
                props.put(KEY_PSS, Integer.valueOf(this.lastPss));
                props.put(KEY_SHARED, Integer.valueOf(this.lastShared));
                props.put(KEY_PRIVATE, Integer.valueOf(this.lastPrivate));
                Event event = new Event(2, props);
                this.getEventQueue().addEvent(event);
            }
        } catch (Throwable ex) {
            // Any failure, including an empty result, skips this tick and keeps the last values,
            // so the next tick tries again.
            ;
        }

    }
}
