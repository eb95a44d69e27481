package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Play services: there is no Play services program here to repair, so an
 * error notification is only written to the Android log.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Real Play services posts a notification that opens the repair flow; this stub only logs.
     */
    public void showErrorNotification(Context context, int errorCode) {
        Log.w("GoogleApiAvailability", "Google Play services error " + errorCode);
    }
}
