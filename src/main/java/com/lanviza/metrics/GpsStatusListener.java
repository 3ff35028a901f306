/*
 * Keeps LocationCollector's satellite count current by storing into the collector's shared fields
 * on each satellite-status event.
 */
package com.lanviza.metrics;

import android.location.GpsStatus;

final class GpsStatusListener implements GpsStatus.Listener {

    private LocationCollector collector;

    GpsStatusListener(LocationCollector collector) {
        this.collector = collector;
    }

    private static int countItems(Iterable items) {
        int count = 0;

        for (Object item : items) {
            count++;
        }

        return count;
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            try {
                // Passing the previous GpsStatus lets the manager refill that object; on the first
                // call it is null, so a new one comes back.
                collector.gpsStatus = collector.locationManager.getGpsStatus(collector.gpsStatus);
                // Any failure is swallowed, and the earlier count stays in place.
                collector.satCount = countItems(collector.gpsStatus.getSatellites());
            } catch (Exception ex) {

            }
        }
    }
}
