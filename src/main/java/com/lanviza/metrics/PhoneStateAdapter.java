/*
 * Forwards telephony callbacks to PhoneStateCollector. Signal strength changes go to
 * onSignalStrength and call state changes go to onCallState. Service state and data connection
 * changes reach only the platform's base handlers.
 */
package com.lanviza.metrics;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

final class PhoneStateAdapter extends PhoneStateListener {

    private PhoneStateCollector owner;

    PhoneStateAdapter(PhoneStateCollector owner) {
        super();
        this.owner = owner;
    }

    /**
     * Subscribed to through the collector's listen flags, but only passed on to the base class.
     */
    @Override
    public final void onServiceStateChanged(ServiceState state) {
        super.onServiceStateChanged(state);
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength strength) {
        super.onSignalStrengthsChanged(strength);
        // The base handler runs first, then the owner turns the reading into an event.
        this.owner.onSignalStrength(strength);
    }

    @Override
    public final void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
    }

    @Override
    public final void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        // Only the state is forwarded; phoneNumber is not passed to the owner.
        this.owner.onCallState(state);
    }

    @Override
    public final void onDataConnectionStateChanged(int state) {
        super.onDataConnectionStateChanged(state);
    }

}
