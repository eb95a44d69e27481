package com.google.android.gms.common;

/**
 * Stand-in for Google Play services: Play services are missing and can't be repaired.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {

    /**
     * Unlike Play services, keeps no errorCode field.
     */
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
