package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services (location), whose fused provider can't run here: it hands
 * on to the platform's LocationManager and its GPS provider, delivering fixes on the main thread.
 */
public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platform = listener::onLocationChanged;
            listeners.put(listener, platform);
            // Only the fastest interval reaches the platform, as the minimum time between fixes;
            // the request's interval and priority are ignored, unlike the fused provider in Play
            // services, which uses all three.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0,
                    platform, Looper.getMainLooper());
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platform = listeners.remove(listener);
            if (platform != null) {
                manager(client).removeUpdates(platform);
            }
        }

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };

    private LocationServices() {
    }
}
