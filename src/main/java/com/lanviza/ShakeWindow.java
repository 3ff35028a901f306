package com.lanviza;

import java.util.ArrayList;
import java.util.List;

/**
 * Sliding window of recent samples, kept as a linked list from oldest (head) to newest (tail),
 * with size and shakeCount kept in step with the list.
 */
final class ShakeWindow {
    /** To qualify as a shake the window must span at least this many
     * nanoseconds */
    private static final long MIN_SPAN_NANOS = 250000000L;
    /** Min size for us to consider a shake */
    private static final int MIN_SIZE = 4;
    /** Samples older than this in terms of nanoseconds are discarded */
    private static final long WINDOW_NANOS = 500000000L;
    private final SamplePool pool = new SamplePool();
    private ShakeSample head;
    private int size;
    private ShakeSample tail;
    /** How many of the samples are above the threshold */
    private int shakeCount;

    /**
     * Timestamps are expected to be non-decreasing, since eviction only looks at the head.
     */
    final void addSample(long timestamp, boolean shaking) {
        // Remove old elements
        long horizon = timestamp - WINDOW_NANOS;
        // Eviction runs before insertion, so the new sample never counts toward the horizon check.
        evictExpired(horizon);

        // Create
        ShakeSample sample = pool.obtain();
        sample.timestamp = timestamp;
        sample.shaking = shaking;
        // Pooled nodes may still point at old neighbours; clearing next keeps the tail terminated.
        sample.next = null;

        // Insert
        if (null != tail) {
            tail.next = sample;
        }
        tail = sample;
        if (null == head) {
            head = sample;
        }

        // Update shake score
        size++;
        if (shaking) {
            shakeCount++;
        }
    }

    /**
     * Discards all detector values
     */
    final void reset() {
        // Returns every node to the pool so later samples reuse them.
        ShakeSample node;
        while (null != head) {
            node = head;
            head = node.next;
            pool.recycle(node);
        }
        tail = null;
        size = 0;
        shakeCount = 0;
    }

    private void evictExpired(long horizon) {
        for (;;) {
            // Never shrinks below four samples, so a short burst keeps enough history to be judged
            // even if old.
            if (size < MIN_SIZE || null == head) {
                return;
            }
            long oldest = horizon - head.timestamp;
            // A sample exactly at the horizon is kept.
            if (oldest <= 0L) {
                // Nothing to do
                return;
            }
            boolean shaking = head.shaking;
            if (shaking) {
                shakeCount--;
            }
            size--;
            // The local shadows the field; this.head is the new head, head the node being
            // recycled.
            ShakeSample head = this.head;
            this.head = head.next;
            if (null == this.head) {
                // Keeps tail from pointing at a recycled node once the list empties.
                tail = null;
            }
            pool.recycle(head);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private List toList() {
        List list = new ArrayList();
        ShakeSample node = head;
        while (null != node) {
            list.add(node);
            node = node.next;
        }
        return list;
    }

    final boolean isShaking() {
        if (null == tail || null == head) {
            return false;
        }
        long span = tail.timestamp - head.timestamp;
        // Needs at least 250 ms of span and three quarters of samples over threshold; for 8
        // samples, 4 + 2 = 6 must be shaking.
        return span >= MIN_SPAN_NANOS && shakeCount >= ((size >> 1) + (size >> 2));
    }
}
