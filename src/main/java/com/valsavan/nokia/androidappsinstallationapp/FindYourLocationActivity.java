/*
 * Locates the device before installation continues. It checks network and location services in
 * that order, prompting with dialogs when either is missing, then connects the location API
 * client. Each fix is stored as the location in the shared MapState, which
 * FindNearestTowerActivity later reads as its route origin, and the camera moves to it. The button
 * leading to FindQRCodeActivity stays disabled until a fix or a last known location arrives, and
 * is disabled again on every resume.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.map.BaseMapActivity;

public class FindYourLocationActivity extends BaseMapActivity {

    private MapState locationState;
    private TextView hintText;
    private Button findLocationButton;
    private Context context = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_your_location);
        // set this as the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // keep the screen on while this activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        locationState = MapState.getInstance();

        hintText = (TextView) findViewById(R.id.hint_find_location).findViewById(R.id.hint_text);

        findLocationButton = (Button) findViewById(R.id.button_find_location).findViewById(R.id.button);
        findLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to Find qrcode activity
                startActivity(new Intent(getApplicationContext(), FindQRCodeActivity.class));
            }
        });
        // Stays disabled until onLocationChanged or onConnected supplies a location.
        findLocationButton.setEnabled(false);

        // A failure here is only logged; the screen stays up with the button disabled.
        try {
            initApiClient();
        } catch (Exception e) {
            AppLog.error("LTTH-I-FindYourLoc", "Error initializing Google Map: " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unlike the nearest-tower screen, status is not reset here; only the alert is closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHint();
        // The button is disabled again on each resume and waits for onLocationChanged or
        // onConnected to report a location.
        findLocationButton.setEnabled(false);

        // Setup is skipped while an alert is showing, so prompts do not stack.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        onMapSetup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only logs; cleanup is left to the base class.
        AppLog.info("LTTH-I-FindYourLoc", "Destroying Google Maps");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        // Returns true for every item, not only the Up button.
        return true;
    }

    /**
     * Prompts for network, then location services, then reconnects the API client that onPause
     * disconnected.
     */
    @Override
    protected void onMapSetup() {

        //Check network connection and location services
        if (!hasInternet()) {
            // When there is no internet, location services are not checked until a later call.
            showNoInternetDialog();

        } else {
            if (!isGpsEnabled()) {
                showGpsDialog();
            } else if (!getApiClient().isConnected()) {
                getApiClient().connect();
            }
        }
    }

    @Override
    protected void onLocationUpdated(Location location) {
        // A null fix is logged and ignored, so MapState keeps its previous location.
        if (location == null) {
            AppLog.error("LTTH-I-FindYourLoc", "HandleNewLocation called with null location");
            return;
        }
        AppLog.info("LTTH-I-FindYourLoc", location.toString());
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);
        // This is the location FindNearestTowerActivity's initMap reads as startLocation.
        locationState.setLocation(latLng);
        int newZoom = 18, oldZoom = 18;
        // Retain current zoom level
        try {
            // getMap can be null before the map is ready; oldZoom then stays at 18.
            oldZoom = (int) getMap().getCameraPosition().zoom;
        } catch (NullPointerException e) {
        }
        // Same clamp as the nearest-tower screen: 12.4 becomes 18, 16.7 becomes 16, and 21 becomes
        // 18.
        if ((oldZoom < 14) || (oldZoom > 20)) {
            // pan to current position and zoom to level 18
            newZoom = 18;
        } else {
            newZoom = oldZoom;
        }
        try {
            com.google.android.gms.maps.CameraUpdate figureZoom =
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, newZoom);
            // Uses the default animation length with no callback, so camera following is not
            // toggled here.
            getMap().animateCamera(figureZoom);
        } catch (NullPointerException e) {
            AppLog.error("LTTH-I-FindYourLoc", "Could not animate map. HandleNewLocation called with null Google Map");
            com.crashlytics.android.Crashlytics
                    .log("Could not animate map. HandleNewLocation called with null Google Map");
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    @Override
    public AlertDialogs.NetworkAlertListener getDialogType() {
        return new LocationDialogListener();
    }

    @Override
    protected MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    }

    private class LocationDialogListener implements AlertDialogs.NetworkAlertListener {

        @Override
        public void onSettingsRequested() {
            try {
                // If the location settings screen cannot be started, the general settings screen
                // opens instead.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
                // Open generic settings instead
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        }

        @Override
        public void onCellularSettingsRequested() {
            // network settings
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }

        @Override
        public void onGpsConfirmed() {
            // Clearing the reference lets a later onResume run setup, because onResume skips it
            // only while a dialog is showing.
            dialog = null;
            updateHint();
            onMapSetup();
        }

        @Override
        public void onCellularConfirmed() {
            dialog = null;
            updateHint();
            onMapSetup();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        super.onLocationChanged(location);
        // A null location leaves the button as it was.
        if (location != null) {
            findLocationButton.setEnabled(true);
        }
    }

    /*
     * Try to get last location when location services are connected
     */
    @Override
    public void onConnected(Bundle savedInstanceState) {
        super.onConnected(savedInstanceState);
        // Connecting can finish before any fix exists; a stored last location is enough to enable
        // the button.
        Location lastCurrentLocation = getLastLocation();
        if (lastCurrentLocation != null) {
            findLocationButton.setEnabled(true);

        }
    }

    private void updateHint() {
        // Internet is checked before location services, so the hint names only the first missing
        // one.
        if (!hasInternet()) {
            hintText.setText(R.string.need_location_connect_to_internet);
        } else if (!isGpsEnabled()) {
            hintText.setText(R.string.find_your_location_enable_location_services);
        } else {
            hintText.setText(R.string.find_your_location_message);
        }

    }

    private boolean hasInternet() {
        return NetworkUtils.isNetworkConnected(this);
    }
}
