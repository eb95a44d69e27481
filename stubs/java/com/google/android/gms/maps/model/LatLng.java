package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services (maps): a point in degrees, as the app stores and logs it.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Unlike Maps, this stub neither clamps the latitude nor wraps the longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
