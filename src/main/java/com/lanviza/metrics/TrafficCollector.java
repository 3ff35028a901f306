/*
 * Reports the bytes this app's uid received and sent since the previous tick, using the
 * TrafficStats per-uid counters. addTraffic records bytes to leave out of the next deltas, and
 * collect subtracts them. An event is queued only when a counter has moved.
 */
package com.lanviza.metrics;

import android.net.TrafficStats;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

public final class TrafficCollector extends MetricCollector {

    /**
     * The -1 values are replaced in the constructor with the current counters, so the first
     * collect reports traffic since construction.
     */
    private long lastRxBytes = -1L;
    private long lastTxBytes = -1L;
    private long pendingRxBytes = 0L;
    private long pendingTxBytes = 0L;
    private int uid = android.os.Process.myUid();

    public TrafficCollector(EventQueue queue) {
        super(queue);
        this.lastRxBytes = TrafficStats.getUidRxBytes(this.uid);
        this.lastTxBytes = TrafficStats.getUidTxBytes(this.uid);
    }

    // Bytes added here are subtracted from the next measured traffic deltas.
    public final void addTraffic(long rxBytes, long txBytes) {
        this.pendingRxBytes += rxBytes;
        this.pendingTxBytes += txBytes;
    }

    @Override
    public final void collect() {
        long rxBytes = TrafficStats.getUidRxBytes(this.uid);
        long txBytes = TrafficStats.getUidTxBytes(this.uid);
        if(rxBytes != this.lastRxBytes || txBytes != this.lastTxBytes) {
            // A counter that drops, for example to TrafficStats.UNSUPPORTED (-1), gives 0 here
            // instead of a negative delta.
            long rxDelta = Math.max(rxBytes - this.lastRxBytes, 0L);
            long txDelta = Math.max(txBytes - this.lastTxBytes, 0L);
            // Pending bytes are used up by the delta; any larger than it carry over: with a delta
            // of 100 and 150 pending, 0 is reported and 50 stay pending.
            rxDelta -= this.pendingRxBytes;
            this.pendingRxBytes = 0L;
            if(rxDelta < 0L) {
                this.pendingRxBytes = -rxDelta;
                rxDelta = 0L;
            }

            txDelta -= this.pendingTxBytes;
            this.pendingTxBytes = 0L;
            // tx follows the same carry-over rule as rx, but keeps the reported value in a
            // separate variable. For example, a delta of 300 with 100 pending reports 200 and
            // clears the pending bytes.
            long txReported = txDelta;
            if(txDelta < 0L) {
                this.pendingTxBytes = -txDelta;
                txReported = 0L;
            }

            // When neither counter changed, this block is skipped and pending bytes wait for the
            // next change.
            HashMap props = new HashMap(2);
            props.put("rx", Long.valueOf(rxDelta));
            props.put("tx", Long.valueOf(txReported));
            Event event = new Event(13, props);
            this.getEventQueue().addEvent(event);
        }
        // The baselines move on every tick, so each delta covers only the time since the previous
        // tick.
        this.lastRxBytes = rxBytes;
        this.lastTxBytes = txBytes;
    }
}
