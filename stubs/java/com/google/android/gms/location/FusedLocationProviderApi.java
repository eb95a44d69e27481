package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services (location): the fused provider's calls the app makes.
 */
public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    /**
     * Play services returns a PendingResult<Status> here; this stub returns nothing.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
