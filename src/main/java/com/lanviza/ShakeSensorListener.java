/*
 * Turns accelerometer events into shake notifications. Each event is classed as above or below the
 * threshold and fed to a ShakeWindow. When the window reports shaking, it is cleared before the
 * listener is called, so the next shake needs a fresh run of samples.
 */
package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listens to sensor events and reports a shake gesture.
 */
public final class ShakeSensorListener implements SensorEventListener {
    private static final int DEFAULT_THRESHOLD = 13;
    private static int lastDelay = 15;
    private final ShakeWindow detector = new ShakeWindow();
    private ShakeListener listener;
    private static int initialDelay = 11;
    private static int middleDelay = 13;
    /** Compared against the magnitude of the event values */
    private int threshold = DEFAULT_THRESHOLD;

    public final void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private boolean exceedsThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Squared magnitude of the event values
        double delta = (x * x + y * y + z * z);
        // Comparing squares avoids a square root: values (10, 8, 5) give 189, above 13 squared of
        // 169, so the sample counts as shaking.
        return delta > (threshold * threshold);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        boolean exceedsThreshold = exceedsThreshold(event);
        long timestamp = event.timestamp;
        detector.addSample(timestamp, exceedsThreshold);
        if (detector.isShaking()) {
            detector.reset();
            // Without a listener the window is still reset, so detection keeps running.
            if (null != listener) {
                listener.onShake();
            }
        }
    }
}
