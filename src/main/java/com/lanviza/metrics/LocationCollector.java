/*
 * Reports device location as events. onLocationChanged stores the newest latitude, longitude and
 * accuracy, and GpsStatusListener writes satCount. collect compares all four against the values
 * last reported and queues one event carrying all of them only when any differs. The GPS status
 * listener is registered on the first successful location callback, so satellite counts change
 * only after that.
 */
package com.lanviza.metrics;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.lanviza.Event;
import com.lanviza.core.EventQueue;

import java.util.HashMap;
import java.util.Map;

public final class LocationCollector extends MetricCollector {

    private static final String KEY_LAT = "lat";
    private static final String KEY_LONG = "long";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_SAT_COUNT = "satCount";

    /**
     * locationManager, gpsStatus and satCount are package-private so GpsStatusListener can read
     * and write them.
     */
    LocationManager locationManager;
    GpsStatus gpsStatus = null;
    private double latitude = 0.0D;
    private double longitude = 0.0D;
    private float accuracy = 0.0F;
    int satCount = 0;
    /**
     * The last* values start at 0, like the current ones, so nothing is reported until some
     * reading moves away from 0.
     */
    private double lastLatitude = 0.0D;
    private double lastLongitude = 0.0D;
    private float lastAccuracy = 0.0F;
    private int lastSatCount = 0;
    /**
     * Guards against adding the same listener to the LocationManager more than once.
     */
    private boolean listening = false;
    private GpsStatus.Listener gpsListener = new GpsStatusListener(this);
    private boolean errorLogged = false;

    public LocationCollector(EventQueue q, LocationManager manager) {
        super(q);
        this.locationManager = manager;
    }

    private void startListening() {
        if(!listening) {
            locationManager.addGpsStatusListener(gpsListener);
            listening = true;
        }

    }

    public final void onLocationChanged(Location location) {
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // A fix without accuracy is recorded as 0.
            accuracy = location.hasAccuracy()?location.getAccuracy():0.0F;
            if(!listening) {
                locationManager.addGpsStatusListener(gpsListener);
                listening = true;
            }
        } catch (Exception ex) {
            // Only the first failure is logged, so repeated callback errors do not flood the log.
            if (!errorLogged) {
                Log.e("TESTFAIRYSDK", "Error in onLocationChange", ex);
                errorLogged = true;
            }
        }
    }

    @Override
    public final void collect() {
        boolean changed = false;
        // All four checks run even once changed is true, so every last* field is brought up to
        // date in the same pass.
        if(this.lastLatitude != latitude) {
            this.lastLatitude = latitude;
            changed = true;
        }

        if(this.lastLongitude != longitude) {
            this.lastLongitude = longitude;
            changed = true;
        }

        if(this.lastAccuracy != accuracy) {
            this.lastAccuracy = accuracy;
            changed = true;
        }

        if(this.lastSatCount != satCount) {
            this.lastSatCount = satCount;
            changed = true;
        }

        if(changed) {
            Map props = new HashMap(4);
            props.put(KEY_LAT, this.lastLatitude);
            props.put(KEY_LONG, this.lastLongitude);
            // Accuracy and satellite count are widened to double, so all four values are stored as
            // Double.
            props.put(KEY_ACCURACY, (double)this.lastAccuracy);
            props.put(KEY_SAT_COUNT, (double)this.lastSatCount);
            Event e = new Event(6, props);
            getEventQueue().addEvent(e);
        }

    }
}
