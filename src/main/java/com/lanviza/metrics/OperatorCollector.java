/*
 * Reports the SIM and network operator names from TelephonyManager whenever either one changes. It
 * logs them at verbose level and queues an event with both names.
 */
package com.lanviza.metrics;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

public final class OperatorCollector extends MetricCollector {

    private static final String KEY_SIM_OPERATOR_NAME = "simOperatorName";
    private static final String KEY_NETWORK_OPERATOR_NAME = "networkOperatorName";
    private TelephonyManager telephonyManager;
    /**
     * Both start null, so the first non-null pair is reported.
     */
    private String lastSimOperator = null;
    private String lastNetworkOperator = null;

    public OperatorCollector(EventQueue queue, TelephonyManager manager) {
        super(queue);
        this.telephonyManager = manager;
    }

    @Override
    public final void collect() {
        try {
            String simOperator = this.telephonyManager.getSimOperatorName();
            String networkOperator = this.telephonyManager.getNetworkOperatorName();
            // A null in either name skips the tick and leaves the stored names unchanged. Because
            // equals against a null last value is false, the first pair passes this check.
            // Exceptions from the manager are swallowed and also skip the tick.
            if(simOperator != null && networkOperator != null && (!simOperator.equals(this.lastSimOperator) || !networkOperator.equals(this.lastNetworkOperator))) {
                Log.v("TESTFAIRYSDK", "Operator: \'" + networkOperator + "\', SIM: \'" + simOperator + "\'");
                this.lastSimOperator = simOperator;
                this.lastNetworkOperator = networkOperator;
                Map props = new HashMap(2);
                props.put(KEY_SIM_OPERATOR_NAME, simOperator);
                props.put(KEY_NETWORK_OPERATOR_NAME, networkOperator);
                Event event = new Event(17, props);
                this.getEventQueue().addEvent(event);
            }
        } catch (Exception ex) { }
    }
}
