/*
 * Supplies subclasses with a Google map and a stream of device locations from the fused location
 * provider. A subclass calls initApiClient, which connects the API client and requests the map.
 * onConnected then checks GPS and location permission, delivers the last known location, and
 * subscribes to updates that reach the subclass through onLocationUpdated. The shared dialog and
 * status fields track the alert on screen: GPS and no-internet alerts are skipped while any dialog
 * shows, and the permission alert ends the app. onPause unsubscribes and disconnects, and
 * onDestroy releases the map and listeners.
 */
package com.valsavan.nokia.androidappsinstallationapp.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.valsavan.nokia.androidappsinstallationapp.R;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

public abstract class BaseMapActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnMapReadyCallback {

    private GoogleMap map;
    private GoogleApiClient apiClient;
    private String logTag = "LTTH-I-MapAct";
    private Location lastLocation = null;
    protected AlertDialog dialog = null;
    /**
     * Records which alert was last shown; it is set only when a dialog is actually created.
     */
    protected MapStatus status = MapStatus.NOT_SET;

    public enum MapStatus {
        NOT_SET, CALIBRATION_NEEDED, HIGH_MAGNETIC_INTERFERENCE,
        NO_INTERNET_CONNECTION, NO_GPS, ERROR
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed before disconnecting because the removal goes through the
        // still-connected client.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.info(logTag, "Destroying Google Maps");
        if (map != null) {
            // Turning off the location layer can throw SecurityException when location permission
            // is gone; it is ignored so the rest of the cleanup still runs.
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException e) {
                // Ignored.
            }
            map.clear();
            map = null;
        }

        if (apiClient != null) {
            // Unregistering both listeners drops the client's references to this activity before
            // the field is cleared.
            apiClient.unregisterConnectionFailedListener(this);
            apiClient.unregisterConnectionCallbacks(this);
            apiClient = null;
        }
    }

    //Implements OnMapReadyCallback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLog.debug(logTag, "Google Map is ready");
        // Without fine location permission the map is never stored, so getMap() keeps returning
        // null and subclasses must check it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionDialog();
        } else {
            map = googleMap;
            map.setMyLocationEnabled(true);
            // Shows the device's position dot but hides the recenter button, uses satellite
            // imagery with labels, and turns off the indoor floor picker.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);
        }
    }

    //Implements ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {
        AppLog.debug(logTag, "Location services connected.");
        // The GPS check and the permission check are independent, so both may run; the permission
        // dialog can replace a GPS dialog, since it only holds back when status is already ERROR.
        if (!isGpsEnabled()) {
            this.showGpsDialog();
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionDialog();
        } else {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            // Handing over the last known fix lets the subclass place itself before the first
            // periodic update arrives.
            if (lastLocation != null) {
                onLocationUpdated(lastLocation);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, createLocationRequest(), this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.debug(logTag, "Location services suspended.");
    }

    protected boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected void initApiClient() {
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
        getMapFragment().getMapAsync(this);
    }

    //Implements OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                // 9000 is the request code under which the resolution's result comes back to this
                // activity.
                result.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                AppLog.error(logTag, "Failed to resolve map error: " + e.toString());
                Crashlytics.logException(e);
            }
        } else {
            AppLog.debug(logTag, "Location services connection failed with code " + result.getErrorCode());
        }
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Asks for high-accuracy fixes about once a second, and caps delivery at no more than once
        // a second.
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    //Implements LocationListener
    @Override
    public void onLocationChanged(Location location) {
        AppLog.info(logTag, "onLocationChanged called with location " + location.toString());

        if (location == null) {
            return;
        }

        // Compares references, not coordinates, so each new Location object is forwarded;
        // lastLocation is updated after the call, so inside onLocationUpdated getLastLocation()
        // still returns the previous fix.
        if (location != lastLocation) {
            this.onLocationUpdated(location);
            lastLocation = location;
        }
    }

    protected void showGpsDialog() {
        // Any visible dialog, of whatever kind, blocks this one, so this method never stacks a
        // second alert.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = AlertDialogs.showGpsDisabledAlert(this, getDialogType());
        status = MapStatus.NO_GPS;
    }

    protected void showNoInternetDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        dialog = AlertDialogs.showCellularDisabledAlert(this, getDialogType());
        status = MapStatus.NO_INTERNET_CONNECTION;
    }

    private void showPermissionDialog() {
        // Holds back only when a dialog is showing and status is ERROR; otherwise it builds a new
        // dialog and replaces the reference to any other one.
        if (dialog != null && dialog.isShowing() &&
                status == MapStatus.ERROR) {
            return;
        }
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_not_granted_title)
                .setMessage(R.string.permissions_not_granted_msg)
                .setIcon(R.drawable.icon_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.permissions_not_granted_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog cannot be cancelled, so this button is the only way out, and
                        // it closes every activity in the task.
                        finishAffinity();
                    }
                })
                .create();

        dialog.show();
        status = MapStatus.ERROR;
    }

    protected GoogleMap getMap() {
        return this.map;
    }

    protected GoogleApiClient getApiClient() {
        return this.apiClient;
    }

    protected Location getLastLocation() {
        return this.lastLocation;
    }

    protected abstract void onLocationUpdated(Location newLocation);

    protected abstract MapFragment getMapFragment();

    protected abstract AlertDialogs.NetworkAlertListener getDialogType();

    protected abstract void onMapSetup();
}
