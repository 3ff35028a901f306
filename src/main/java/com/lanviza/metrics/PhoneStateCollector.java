/*
 * Turns telephony callbacks into events. The constructor registers a PhoneStateAdapter with the
 * TelephonyManager, and the adapter calls back into onCallState and onSignalStrength. Call state
 * events are queued and flushed at once, while signal strength is queued only when its text form
 * changes. collect does nothing, so scheduler ticks add no events from here.
 */
package com.lanviza.metrics;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

public final class PhoneStateCollector extends MetricCollector {

    private static final String KEY_IS_GSM = "isGsm";
    private static final String KEY_CDMA_DBM = "cdmaDbm";
    private static final String KEY_EVDO_DBM = "evdoDbm";
    private static final String KEY_EVDO_SNR = "evdoSnr";             // signal to noise ratio
    private static final String KEY_CDMA_ECIO = "cdmaEcio";
    private static final String KEY_EVDO_ECIO = "evdoEcio";
    private static final String KEY_GSM_BIT_ERROR_RATE = "gsmBitErrorRate";
    private static final String KEY_GSM_SIGNAL_STRENGTH = "gsmSignalStrength";
    /**
     * Four event kinds are requested, though only signal strength and call state produce events.
     */
    private static final int SIGNAL_LISTEN_FLAGS =
            android.telephony.PhoneStateListener.LISTEN_SERVICE_STATE |
            android.telephony.PhoneStateListener.LISTEN_CALL_STATE |
            android.telephony.PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
            android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;

    /**
     * Holds the toString of the last reported SignalStrength and serves as the change key.
     */
    String lastSignalStrength = null;
    /**
     * Android delivers the current call state right after listen is called, so the first callback
     * is dropped and only later changes become events.
     */
    boolean firstCallState = true;
    /**
     * Field initializers run before the constructor body, so the adapter exists by the time listen
     * is called.
     */
    private PhoneStateListener phoneListener = new PhoneStateAdapter(this);

    public PhoneStateCollector(EventQueue queue, TelephonyManager manager) {
        super(queue);
        // The manager is not kept; the adapter stays registered with it.
        manager.listen(this.phoneListener, SIGNAL_LISTEN_FLAGS);
    }

    final void onCallState(int state) {
        if(this.firstCallState) {
            this.firstCallState = false;
        } else {
            try {
                Map props = new HashMap(1);
                props.put("state", Integer.valueOf(state));
                Event event = new Event(12, props);
                this.getEventQueue().addEvent(event);

                // The queue is flushed right after the call-state event is added, instead of
                // waiting for later processing.
                super.getEventQueue().flush();
            } catch (Exception ex) {

            }
        }
    }

    final void onSignalStrength(SignalStrength strength) {
        // The string form covers every reading, so a change in any field counts, and an equal
        // string sends nothing.
        if(this.lastSignalStrength == null || !this.lastSignalStrength.equals(strength.toString())) {
            // The key is updated before the getters run, so if one throws, the same reading is not
            // retried.
            this.lastSignalStrength = strength.toString();
            try {
                Map props = new HashMap(16);
                props.put(KEY_GSM_SIGNAL_STRENGTH, Integer.valueOf(strength.getGsmSignalStrength()));
                props.put(KEY_GSM_BIT_ERROR_RATE, Integer.valueOf(strength.getGsmBitErrorRate()));
                props.put(KEY_CDMA_DBM, Integer.valueOf(strength.getCdmaDbm()));
                props.put(KEY_CDMA_ECIO, Integer.valueOf(strength.getCdmaEcio()));
                props.put(KEY_EVDO_DBM, Integer.valueOf(strength.getEvdoDbm()));
                props.put(KEY_EVDO_ECIO, Integer.valueOf(strength.getEvdoEcio()));
                props.put(KEY_EVDO_SNR, Integer.valueOf(strength.getEvdoSnr()));
                // isGsm is stored as 1 or 0 so every value in the map is an Integer.
                props.put(KEY_IS_GSM, Integer.valueOf(strength.isGsm()?1:0));
                Event event = new Event(8, props);
                this.getEventQueue().addEvent(event);
            } catch (Throwable ex) {

            }
        }
    }

    /**
     * Events here come only from the telephony callbacks, not from scheduler ticks.
     */
    @Override
    public final void collect() {
    }
}
