package com.google.android.gms.measurement;

import android.util.Log;

/**
 * Stand-in for the measurement client: setMeasurementEnabled(boolean) switches collection on or off; nothing is
 * collected or sent.
 */
public class AppMeasurement {
    private volatile boolean collectionEnabled;

    public AppMeasurement(boolean collectionEnabled) {
        this.collectionEnabled = collectionEnabled;
    }

    public void setMeasurementEnabled(boolean enabled) {
        Log.i("AppMeasurement", "Measurement collection enabled: " + enabled);
        this.collectionEnabled = enabled;
    }

    public boolean isCollectionEnabled() {
        return collectionEnabled;
    }
}
