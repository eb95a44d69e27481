package com.google.android.gms.common;

/**
 * Stand-in for Google Play services: Play services need an update or repair by the user.
 */
public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    /**
     * The real class extends UserRecoverableException and carries a repair Intent; this one has
     * neither.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
