package com.valsavan.nokia.androidappsinstallationapp.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.valsavan.nokia.androidappsinstallationapp.R;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs;
import com.valsavan.nokia.androidappsinstallationapp.utils.Logger;

/**
 * Base for map screens. It owns the map and the API client, forwards location fixes to
 * onLocationUpdated, and keeps one alert dialog in dialog with its cause in status.
 */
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
     * Records which dialog was last shown: ERROR for permissions, NO_GPS and
     * NO_INTERNET_CONNECTION for the others.
     */
    protected MapStatus status = MapStatus.NOT_SET;

    public enum MapStatus {
        NOT_SET, CALIBRATION_NEEDED, HIGH_MAGNETIC_INTERFERENCE,
        NO_INTERNET_CONNECTION, NO_GPS, ERROR
    }

    @Override
    protected void onPause() {
        super.onPause();
        // apiClient is assigned only in initApiClient and is used here without a null check.
        // initApiClient must therefore run before the first pause.
        if (apiClient.d()) {
            LocationServices.b.a(apiClient, this);
            apiClient.c();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(logTag, "Destroying Google Maps");
        if (map != null) {
            // A SecurityException is swallowed so that teardown still reaches the remaining calls.
            try {
                map.a(false);
            } catch (SecurityException e) {
                // Ignored.
            }
            map.b();
            map = null;
        }

        // Both references are cleared afterwards, so a second pass skips these blocks.
        if (apiClient != null) {
            apiClient.b(this);
            apiClient.a((GoogleApiClient.ConnectionCallbacks) this);
            apiClient = null;
        }
    }

    //Implements OnMapReadyCallback
    @Override
    public void a(GoogleMap googleMap) {
        // Without fine location permission the map is never stored. getMap() then stays null and
        // the permission dialog is shown instead.
        Logger.debug(logTag, "Google Map is ready");
        if (android.support.v4.a.a_2.a(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionDialog();
        } else {
            map = googleMap;
            map.a(true);
            map.c().c(false);
            map.a(GoogleMap.MAP_TYPE_HYBRID);
            map.c().a(true);
            map.c().b(true);
            map.c().d(false);
        }
    }

    //Implements ConnectionCallbacks
    @Override
    public void a(Bundle bundle) {
        Logger.debug(logTag, "Location services connected.");
        // The GPS check and the permission check are independent and both can fire. The permission
        // dialog then replaces the GPS dialog in dialog.
        if (!isGpsEnabled()) {
            this.showGpsDialog();
        }
        if (android.support.v4.a.a_2.a(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionDialog();
        } else {
            // The last known fix, if any, is delivered before updates are requested, so the
            // subclass gets a position without waiting for the first update.
            lastLocation = LocationServices.b.a(apiClient);

            if (lastLocation != null) {
                onLocationUpdated(lastLocation);
            }
            LocationServices.b.a(apiClient, createLocationRequest(), this);
        }
    }

    @Override
    public void a(int cause) {
        Logger.debug(logTag, "Location services suspended.");
    }

    protected boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The activity is passed as every callback. This must run before onPause or onDestroy touches
     * apiClient.
     */
    protected void initApiClient() {
        apiClient = new GoogleApiClient.Builder(this).a(this, this)
                .a(this)
                .a((Api) LocationServices.a)
                .b();
        apiClient.b();
        getMapFragment().a(this);
    }

    //Implements OnConnectionFailedListener
    @Override
    public void a(ConnectionResult result) {
        // A failed resolution is logged and reported to Crashlytics. An unresolvable result is
        // only logged, and nothing retries.
        if (result.a()) {
            try {
                result.a(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                Logger.error(logTag, "Failed to resolve map error: " + e.toString());
                Crashlytics.a(e);
            }
        } else {
            Logger.debug(logTag, "Location services connection failed with code " + result.c());
        }
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.a(1000L);
        locationRequest.b(1000L);
        locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    //Implements LocationListener
    @Override
    public void a(Location location) {
        Logger.info(logTag, "onLocationChanged called with location " + location.toString());

        if (location == null) {
            return;
        }

        // This is a reference comparison: only the same object as the last fix is skipped, while
        // an equal fix in a new object is still forwarded.
        if (location != lastLocation) {
            this.onLocationUpdated(location);
            lastLocation = location;
        }
    }

    protected void showGpsDialog() {
        // Any dialog already showing blocks this one, whatever its cause.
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
        // This dialog yields only to a permission dialog already showing. Any other visible dialog
        // is replaced in dialog without being dismissed.
        if (dialog != null && dialog.isShowing() &&
                status == MapStatus.ERROR) {
            return;
        }
        // Not cancelable. Its only button finishes this activity and those below it in the task
        // with the same affinity.
        dialog = new AlertDialog.Builder(this)
                .a(R.string.permissions_not_granted_title)
                .b(R.string.permissions_not_granted_msg)
                .c(R.drawable.icon_warning)
                .a(false)
                .a(R.string.permissions_not_granted_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishAffinity();
                    }
                })
                .b();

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
