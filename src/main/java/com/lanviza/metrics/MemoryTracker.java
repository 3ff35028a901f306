package com.lanviza.metrics;

import android.os.Debug;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports this process's Java and native heap use, in kilobytes, whenever either changes.
 */
public final class MemoryTracker extends MetricCollector {

    private static final String KEY_JAVA_HEAP = "javaHeap";
    private static final String KEY_NATIVE_HEAP = "nativeHeap";

    private long lastJavaHeap = -1L;
    private long lastNativeHeap = -1L;

    public MemoryTracker(EventQueue queue) {
        super(queue);
    }

    @Override
    public final void collect() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long javaHeap = (runtime.totalMemory() - runtime.freeMemory()) / 1024L;
            long nativeHeap = Debug.getNativeHeapAllocatedSize() / 1024L;
            if (javaHeap != lastJavaHeap || nativeHeap != lastNativeHeap) {
                lastJavaHeap = javaHeap;
                lastNativeHeap = nativeHeap;
                Map<String, Object> props = new HashMap<String, Object>(2);
                props.put(KEY_JAVA_HEAP, javaHeap);
                props.put(KEY_NATIVE_HEAP, nativeHeap);
                getEventQueue().addEvent(new Event(2, props));
            }
        } catch (Throwable ignored) {
        }
    }
}
