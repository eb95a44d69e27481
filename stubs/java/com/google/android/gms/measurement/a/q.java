package com.google.android.gms.measurement.a;

/**
 * Stand-in for the measurement log helper that marks an app id for logging; a(..) gives the id as
 * logged.
 */
final class q {
    static Object a(String appId) {
        return appId;
    }
}
