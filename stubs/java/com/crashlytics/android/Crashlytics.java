package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting kit (an outside service not served here): only
 * the members the app calls. It writes what it is told (keys, log lines, exceptions) to the
 * Android log under the tag "Crashlytics" and sends nothing.
 */
public class Crashlytics {

    static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Real Crashlytics records this as a non-fatal issue for upload; this stub only logs it.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, key + "=" + value);
    }
}
