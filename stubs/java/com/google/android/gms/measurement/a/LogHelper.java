package com.google.android.gms.measurement.a;

/**
 * Stand-in for the measurement log helper that marks an app id for logging; appId(..) gives the id as
 * logged.
 */
final class LogHelper {
    static Object appId(String appId) {
        return appId;
    }
}
