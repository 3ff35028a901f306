/*
 * Each tick turns the frames counted since the last tick into a type-11 event that also carries
 * the draw-call and triangle totals, then resets all three counters.
 */
package com.lanviza.internal;

import com.lanviza.Event;
import com.lanviza.stats.FrameStats;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

final class FrameStatsTask extends TimerTask {
    private Bootstrap bootstrap;

    FrameStatsTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        int frames = this.bootstrap.frameCount;
        // The frame counter is reset even when it is zero. Ticks with no frames send no event, so
        // draw calls and triangles keep adding up into the next event.
        this.bootstrap.frameCount = 0;
        if (frames > 0) {
            try {
                Map hashMap = new HashMap<>();
                hashMap.put("fps", frames);
                hashMap.put("drawCalls", this.bootstrap.performanceStats.drawCalls);
                hashMap.put("triangles", this.bootstrap.performanceStats.triangles);
                Event event = new Event(11, hashMap);
                this.bootstrap.eventQueue.addEvent(event);
                FrameStats frameStats = this.bootstrap.performanceStats;
                frameStats.drawCalls = 0;
                frameStats.triangles = 0;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
