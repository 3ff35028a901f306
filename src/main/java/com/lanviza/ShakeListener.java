package com.lanviza;

/**
 * Listener used by ShakeSensorListener to notify of shake action
 */
public interface ShakeListener {
    /**
     * Called on the sensor callback thread each time a shake is detected.
     */
    void onShake();
}
