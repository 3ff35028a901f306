package com.lanviza.stats;

/**
 * GL draw counters for the current one-second interval; reported and reset by the frame stats
 * task.
 */
public final class FrameStats {
    public int drawCalls;
    public int triangles;
}
