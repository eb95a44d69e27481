/*
 * Guides the user toward a base station on a compass-driven map. The device location, base-station
 * location, udid and pin are read from the shared MapState singleton, and the arrow and wall angle
 * follow the bearing between the two locations. The try-other-direction button runs
 * FetchBaseStationsTask off the main thread; it asks ControllerApi for another base station,
 * excluding the cell ids already seen. The task's result returns on the main thread to
 * onProbeResult, which either updates MapState and the route or shows a note or error dialog. The
 * continue button picks the next screen from MapState's wall-mount flag and the distance to the
 * base station.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.map.BaseMapActivity;
import com.valsavan.nokia.androidappsinstallationapp.map.CompassMapActivity;
import com.valsavan.nokia.androidappsinstallationapp.map.MapUtils;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class FindNearestTowerActivity extends CompassMapActivity {

    private final Context context = this;

    /**
     * Handed to FetchBaseStationsTask, which keeps it only through a WeakReference so a finished
     * activity can be collected while a probe runs.
     */
    private final FindNearestTowerActivity activity = this;
    /**
     * The running probe, if any; onPause cancels it and sets it back to null.
     */
    private AsyncTask probeTask = null;
    /**
     * Spinner created by FetchBaseStationsTask.onPreExecute; it is dismissed when the probe
     * completes, is cancelled, or the activity pauses.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Last raw azimuth that rotated the arrow and camera; onOrientationUpdated ignores readings
     * within 2 degrees of it.
     */
    private float lastBearing = 0;

    // Camera positioning
    private LatLng startLocation;
    /**
     * End point of the route bearing; each successful probe replaces it with the new base-station
     * location.
     */
    private LatLng towerLocation;
    /**
     * udid and pin come from MapState in initMap and are sent unchanged with every probe request.
     */
    private String udid;
    private String pin;
    /**
     * Cell ids already seen, sent with each probe so the controller can skip them. Being static,
     * it is shared across instances and read directly by the static task; recordCellId replaces it
     * with a one-entry list.
     */
    private static ArrayList<Integer> probeCellIds;

    private XduManager xduManager;
    private ControllerApi controllerApi;
    private MapState towerState;

    // views
    private ImageView arrowImage;
    private TextView hintText;
    private TextView cellIdText;
    private Button tryOtherDirectionButton;
    private ImageView calibrationIcon;
    private ImageView magnetIcon;
    /**
     * Only the first fix gets a 2-second camera animation; later fixes use 100 ms.
     */
    private boolean firstLocation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_nearest_tower);

        // set this as the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // keep the screen on while this activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // MapState is the same singleton FindYourLocationActivity writes the device location into,
        // which initMap later reads as startLocation.
        towerState = MapState.getInstance();
        xduManager = XduManager.getInstance();
        controllerApi = ControllerApi.getInstance(this);

        View map = findViewById(R.id.map_find_nearest_tower);
        // The arrow and cell id text sit inside the map layout, so they are looked up under the
        // map view.
        arrowImage = (ImageView) map.findViewById(R.id.imageViewArrow);

        // Hint and button containers are included layouts that reuse the inner ids hint_text and
        // button, so each is resolved inside its own container.
        hintText = (TextView) findViewById(R.id.hint_find_nearest_tower).findViewById(R.id.hint_text);
        hintText.setText(R.string.find_nearest_tower_message);

        cellIdText = (TextView) map.findViewById(R.id.cell_id);

        calibrationIcon = (ImageView) findViewById(R.id.calibrationIcon);
        // Both icons start hidden and are shown only when the base class calls
        // setCalibrationAlertHidden(false) or setMagneticAlertVisible(true); tapping one opens the
        // matching dialog.
        calibrationIcon.setVisibility(View.GONE);
        calibrationIcon.setOnClickListener(new CalibrationClickListener());

        magnetIcon = (ImageView) findViewById(R.id.magnetIcon);
        magnetIcon.setVisibility(View.GONE);
        magnetIcon.setOnClickListener(new MagnetClickListener());

        tryOtherDirectionButton = (Button) findViewById(R.id.button_try_other_direction).findViewById(R.id.button);
        tryOtherDirectionButton.setText(R.string.try_other_direction);
        tryOtherDirectionButton.setOnClickListener(new TryOtherDirectionClickListener());

        Button continueButton = (Button) findViewById(R.id.button_continue).findViewById(R.id.button);
        continueButton.setOnClickListener(new ContinueClickListener());

        // A failure in initApiClient only shows a toast, so onCreate still reaches initMap and the
        // views stay usable.
        try {
            initApiClient();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        // initMap runs last because it needs the views found above and the MapState values.
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update hint
        updateHint();

        // Check if dialog is open
        if (dialog == null || !dialog.isShowing()) {
            // check if google maps is initialized or if user still needs GPS
            // enabled
            onMapSetup();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (probeTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so onProbeResult is
            // not reached after the pause.
            probeTask.cancel(true);
            probeTask = null;
        }

        // Remove no internet alert if still shown
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Status goes back to NOT_SET, the same reset the listener's confirm callbacks apply
            // before re-running setup.
            status = BaseMapActivity.MapStatus.NOT_SET;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            // The spinner is dismissed here as well, so it does not stay on screen while the
            // activity is paused.
            progressDialog.dismiss();
        }
    }

    @Override
    protected MapFragment getMapFragment() {
        // This screen's map fragment has the id map2.
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map2);
    }

    @Override
    protected AlertDialogs.NetworkAlertListener getDialogType() {
        // A new listener is returned on each call; its callbacks open settings screens or re-run
        // the setup checks.
        return new FindNearestTowerActivity.LocationSettingsListener();
    }

    // Listener for no internet dialog
    private class LocationSettingsListener implements AlertDialogs.NetworkAlertListener {
        @Override
        public void onSettingsRequested() {
            // location settings
            try {
                // If the location settings screen cannot be started, the general settings screen
                // opens instead.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
                // settings failed, open generic settings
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
            // Once the user confirms, status is reset and setup re-runs, so a service that is
            // still missing prompts again.
            status = BaseMapActivity.MapStatus.NOT_SET;
            updateHint();
            onMapSetup();
        }

        @Override
        public void onCellularConfirmed() {
            status = BaseMapActivity.MapStatus.NOT_SET;
            updateHint();
            onMapSetup();

        }
    }

    /**
     * Internet is checked before location services, so only the first missing one is named in the
     * hint.
     */
    private void updateHint() {
        if (!isOnline()) {
            hintText.setText(R.string.need_location_connect_to_internet);
        } else if (!isGpsEnabled()) {
            hintText.setText(R.string.find_your_location_enable_location_services);
        } else {
            hintText.setText(R.string.find_nearest_tower_message);
        }
    }

    /**
     * Loads the shared state, draws the initial route and seeds probeCellIds with the current cell
     * id, so the first probe already excludes that cell.
     */
    private void initMap() {
        AppLog.debug("LTTH-I-FindNearTow", "InitMap called");

        // Read values from state model
        startLocation = towerState.getLocation();
        towerLocation = towerState.getBaseStationLocation();
        udid = towerState.getUdid();
        pin = towerState.getPin();

        updateRoute();
        recordCellId();
        // The button is re-enabled here because a -6 probe result disables it.
        tryOtherDirectionButton.setEnabled(true);
    }

    /**
     * Update test results
     */
    private void recordCellId() {
        // onProbeResult writes bsId into MapState's cell id.
        int probeCellId = towerState.getCellId();
        // Update UI
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Views may only be changed on the main thread; doInBackground also calls this method,
            // and in that case only the list is rebuilt.
            cellIdText.setText(String.format(Locale.US, "%d", probeCellId));
        }
        // Add to list of test results
        probeCellIds = new ArrayList<>();
        // The list is replaced rather than extended. With a MapState cell id of 17 it becomes
        // [17]; a later successful probe returning bsId 42 makes it [17, 42].
        probeCellIds.add(probeCellId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // Up behaves like Back; the method returns true for every item, including ids other
            // than home.
            super.onBackPressed();
        }

        return true;
    }

    @Override
    protected void onLocationUpdated(Location location) {
        // A null fix is logged and ignored, leaving MapState and the camera unchanged.
        if (location == null) {
            AppLog.error("LTTH-I-FindNearTow", "HandleNewLocation called with null location");
            return;
        }

        AppLog.info("LTTH-I-FindNearTow", "Handling new location: " + location.toString());
        int duration = 100;

        if (firstLocation) {
            // 2s for first animate camera location update
            duration = 2000;
            firstLocation = false;
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);

        // Only MapState is updated; startLocation keeps the value from initMap, so the route's
        // origin does not move with later fixes.
        towerState.setLocation(latLng);

        // Disable camera following when animate camera is called
        setCameraFollow(false);

        int newZoom = 18, oldZoom = 18;
        // Retain current zoom level
        try {
            // getMap can be null before the map is ready; the resulting NullPointerException
            // leaves oldZoom at 18.
            oldZoom = (int) getMap().getCameraPosition().zoom;
        } catch (NullPointerException e) {
            // No log needed
        }
        // A zoom outside 14..20 is reset to 18, and anything inside is kept. The cast truncates,
        // so a zoom of 12.4 becomes 18, 16.7 becomes 16, and 21 becomes 18.
        if ((oldZoom < 14) || (oldZoom > 20)) {
            // pan to current position and zoom to level 18
            newZoom = 18;
        } else {
            newZoom = oldZoom;
        }
        try {
            com.google.android.gms.maps.CameraUpdate figureZoom =
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, newZoom);
            getMap().animateCamera(figureZoom, duration, new com.google.android.gms.maps.GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    setCameraFollow(true);
                }

                @Override
                public void onCancel() {
                }
            });
        } catch (NullPointerException e) {
            // Reached when getMap returns null; the failure is logged locally and to Crashlytics,
            // and the geomagnetic update below still runs.
            AppLog.error("LTTH-I-FindNearTow", "Could not animate map. HandleNewLocation called with null Google Map");
            com.crashlytics.android.Crashlytics
                    .log("Could not animate map. HandleNewLocation called with null Google Map");
            com.crashlytics.android.Crashlytics.logException(e);
        }
        updateGeomagneticField(location);
    }

    private void updateRoute() {
        // The bearing from startLocation to towerLocation is normalised and used as the wall
        // angle.
        setWallAngle(MapUtils.normalizeAngle(MapUtils.computeBearing(startLocation, towerLocation)));
    }

    /**
     * Runs on the main thread. Code -6 means no more directions, 0 means success, -3 shows a note
     * that leads to FinalTestsActivity, and any other code shows an error dialog.
     */
    private void onProbeResult(int retCode, int bsId, int pci, int earfcn,
                               int distance, float baseFreq, LatLng bsLocation) {
        if (retCode == -6) {
            // With no further base stations available, trying again is disabled until initMap runs
            // again.
            tryOtherDirectionButton.setEnabled(false);
            dialog = AlertDialogs.showAlert(context,
                    AlertDialogs.AlertType.NOTE,
                    getResources().getString(R.string.no_more_directions_available), false, null);

            status = BaseMapActivity.MapStatus.ERROR;
            return;
        }

        // Request successful
        if (retCode == 0) {
            cellIdText.setText(String.format(Locale.US, "%d", bsId));
            // Appending bsId makes the next probe exclude it too.
            probeCellIds.add(bsId);

            // Update map
            towerLocation = bsLocation;
            towerState.setBaseStationLocation(towerLocation);
            // ContinueClickListener reads the distance back with getDistanceToBs.
            towerState.setCellId(bsId);
            towerState.setPci(pci);
            towerState.setEarfcn(earfcn);
            // The cell id stored here is what recordCellId reads back, and the distance is what
            // the continue button checks against the wall-mount limit.
            towerState.setDistanceToBs(distance);

            // Redraw the route to the new base station
            updateRoute();

            return;
        }

        boolean done = false;
        // ControllerApi maps retCode to a message; its error flag is passed to showAlert
        // unchanged.
        ControllerApi.ErrorMessage errorMessage = controllerApi.getErrorMessage(context, retCode);
        done = errorMessage.error;
        String message = errorMessage.message;

        // Note dialog that leads on to the final tests
        if (retCode == -3) {
            dialog = AlertDialogs.showAlert(context,
                    AlertDialogs.AlertType.NOTE,
                    message, done, new AlertDialogs.AlertCallback() {
                @Override
                public void onAcknowledged() {

                    // Confirming the note moves on to the final tests.
                    startActivity(new Intent(context, FinalTestsActivity.class));

                }
            });
            status = BaseMapActivity.MapStatus.ERROR;
            return;
        }

        dialog = AlertDialogs.showAlert(context,
                AlertDialogs.AlertType.ERROR, message, done, null);

        status = BaseMapActivity.MapStatus.ERROR;
    }

    @Override
    protected void onMapSetup() {
        // Ask for network and location services, then connect the API client
        if (!isOnline()) {
            showNoInternetDialog();
        } else if (!isGpsEnabled()) {
            showGpsDialog();
        } else if (!getApiClient().isConnected()) {
            getApiClient().connect();
        }
    }

    private boolean isOnline() {
        return NetworkUtils.isNetworkConnected(this);
    }

    @Override
    protected void onOrientationUpdated(float azimuth, float heading) {
        // The threshold is tested on the raw azimuth, while the arrow uses the rounded value. With
        // lastBearing 90, an azimuth of 91.5 changes nothing; 92.6 sets the arrow to 93 and
        // lastBearing to 92.6. A wrap from 359 to 1 counts as a 358-degree change and always
        // rotates.
        float newBearing = Math.round(azimuth);
        // Follow orientation bearing with 2 degree accuracy
        if (Math.abs(azimuth - lastBearing) > 2) {
            arrowImage.setRotation(newBearing);
            rotateCamera(heading);
            lastBearing = azimuth;
        }
    }

    @Override
    protected void setCalibrationAlertHidden(boolean hidden) {
        // A true argument hides the calibration icon, which is the inverse of the magnet icon's
        // flag below.
        if (hidden) {
            calibrationIcon.setVisibility(View.GONE);
        } else {
            calibrationIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setMagneticAlertVisible(boolean magneticDisturbance) {
        if (magneticDisturbance) {
            magnetIcon.setVisibility(View.VISIBLE);
        } else {
            magnetIcon.setVisibility(View.GONE);
        }
    }

    private class TryOtherDirectionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reset test result
            cellIdText.setText("");
            // The task receives udid, pin, startLocation and probeCellIds in that order, the order
            // doInBackground casts them in.
            probeTask = new FindNearestTowerActivity.FetchBaseStationsTask(activity).execute(udid, pin,
                    startLocation, probeCellIds);
        }
    }

    private class ContinueClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The wall-mount flag counts only when the distance to the base station is within the
            // tuning limit for this udid; a limit of zero or less disables the check.
            boolean wallMount = towerState.isWallMount();

            // Did user confirm that ODU is installed on a wall?
            if (wallMount) {
                int distanceToBs = towerState.getDistanceToBs();
                int distanceLimit = xduManager.getMaxTunableDistance(udid);
                if (distanceLimit > 0) {
                    // Example: with a limit of 300 and a distance of 450, the flag is cleared in
                    // MapState and the pole screen opens; with a distance of 200,
                    // CheckMountActivity opens.
                    if (distanceToBs > distanceLimit) {
                        AppLog.debug("LTTH-I-FindNearTow", "Distance to BS is " + distanceToBs
                                + "meters (max=" + distanceLimit + "),wall mount not accepted");
                        towerState.setWallMount(false);
                        wallMount = false;
                    }
                }
            }
            if (!wallMount) {
                // ODU is not installed on wall
                startActivity(new Intent(getApplicationContext(), AttachODUToPoleActivity.class));
            } else {
                startActivity(new Intent(getApplicationContext(), CheckMountActivity.class));
            }

        }
    }

    private class CalibrationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            showCalibrationDialog();
        }
    }

    private class MagnetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            showMagneticDialog();
        }
    }

    /**
     * A raw AsyncTask whose params are udid, pin, a LatLng and a cell-id list. The base-station
     * fields are filled by doInBackground and read back in onPostExecute.
     */
    private static class FetchBaseStationsTask extends AsyncTask {
        ControllerApi controllerApi;
        private int bsId, bsPci, bsEarfcn, bsDistance;
        private float bsFreq;
        private LatLng bsLocation;
        /**
         * Each callback fetches the activity again from this reference and, in doInBackground,
         * onProbeComplete and onCancelled, stops if it has been collected.
         */
        private WeakReference<FindNearestTowerActivity> activityRef;

        public FetchBaseStationsTask(FindNearestTowerActivity activity) {
            activityRef = new WeakReference<FindNearestTowerActivity>((FindNearestTowerActivity) activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FindNearestTowerActivity activity = activityRef.get();
            // The controller is copied here on the main thread for use by doInBackground.
            controllerApi = activity.controllerApi;
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(activity.getResources().getString(R.string.registering_odu_location));

            // Disable back key
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            AppLog.debug("LTTH-I-FindNearTow", "In do in background of GetBsForOduAsyncTask");
            // -1 is returned when the parameters are missing or of the wrong type.
            Integer retCode = -1;
            FindNearestTowerActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            String udid = null;
            String pin = null;
            LatLng location = null;
            ArrayList<Integer> oldBsIds = null;
            int bsIdCount = 0;

            // Fewer than four params fails without any network request.
            if (params == null || params.length < 4) {
                return retCode;
            }
            try {
                udid = (String) params[0];
                pin = (String) params[1];
                location = (LatLng) params[2];
                oldBsIds = (ArrayList<Integer>) params[3];
            } catch (Exception e) {
                AppLog.error("LTTH-I-FindNearTow", "Could not parse parameters. Exception " + e);
                return retCode;
            }

            controllerApi.updateSecurityProvider(activity);

            AppLog.debug("LTTH-I-FindNearTow", "GetBsForOdu: udid = " + udid);
            // The count comes from the static list, which is the same object passed in as oldBsIds
            // when the task is started by the button.
            if (probeCellIds != null) {
                bsIdCount = probeCellIds.size();
            }
            AppLog.debug("LTTH-I-FindNearTow", "GetBsForOdu: probe count = " + bsIdCount);

            // The first request excludes every cell id seen so far.
            ControllerApi.LocationResult result = controllerApi.getBsLocation(udid,
                    pin, location, oldBsIds);
            bsLocation = new LatLng(result.getBaseLat(), result.getBaseLon());
            bsId = result.getCellId();
            bsPci = result.getPci();
            bsEarfcn = result.getEarfcn();
            bsDistance = result.getDistance();
            bsFreq = result.getFreq();

            AppLog.debug("LTTH-I-FindNearTow", "GetBsForOdu retCode " + result.getCode());
            // On -6, recordCellId shrinks the list to the MapState cell id. With one id or fewer
            // before the call, -6 is returned. Otherwise the request is retried excluding only
            // that id: [17, 42, 55] becomes [55], making 17 and 42 candidates again.
            if (result.getCode() == -6) {
                // Push latest cellid to history
                activity.recordCellId();
                // Has user already tried other direction once
                if (bsIdCount <= 1) {
                    return -6;
                }
                // Try with old base station id list
                result = controllerApi.getBsLocation(udid, pin, location,
                        probeCellIds);
                // Update location
                bsLocation = new LatLng(result.getBaseLat(), result.getBaseLon());
                bsId = result.getCellId();
                bsPci = result.getPci();
                bsEarfcn = result.getEarfcn();
                bsDistance = result.getDistance();
                bsFreq = result.getFreq();
            }
            // retCode comes from the retried request when the retry ran, otherwise from the first
            // request.
            retCode = result.getCode();
            return retCode;
        }

        /**
         * Called from onPostExecute on the main thread; it dismisses the spinner before the result
         * can open a dialog.
         */
        protected void onProbeComplete(Integer retCode) {
            super.onPostExecute(retCode);
            FindNearestTowerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.progressDialog.dismiss();
            activity.onProbeResult(retCode, bsId, bsPci, bsEarfcn, bsDistance, bsFreq, bsLocation);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so only the spinner is cleaned up and no
            // result is applied.
            FindNearestTowerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // dismiss progress dialog if previously displayed
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns an Integer or null, so this cast always succeeds.
            onProbeComplete((Integer) result);

        }
    }

}
