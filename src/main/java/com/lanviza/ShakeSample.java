package com.lanviza;

/** An accelerometer shake sample */
final class ShakeSample {
    /** Event timestamp in nanoseconds */
    long timestamp;
    /**
     * True when this sample's squared magnitude exceeded the threshold.
     */
    boolean shaking;
    /** Next sample in the list */
    ShakeSample next;
}
