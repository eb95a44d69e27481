/*
 * Guides the user to tilt the outdoor modem until the compass orientation falls within a
 * tolerance, then registers the modem's location and angles through ControllerApi. onCreate picks
 * the pole or wall variant from the intent, wires the views, and loads locations, flags and angle
 * limits from the MapState and XduManager singletons. The overridden onLocationUpdated moves the
 * map camera. onOrientationUpdated rotates the arrows, swaps red for green, and enables the
 * register button only while aligned. Pressing register runs a background RegisterTask, and
 * handleRegistrationResult turns its integer result into an alert or the next wizard screen.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valsavan.nokia.androidappsinstallationapp.map.BaseMapActivity.MapStatus;
import com.valsavan.nokia.androidappsinstallationapp.map.CompassMapActivity;
import com.valsavan.nokia.androidappsinstallationapp.map.MapUtils;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs;
import com.valsavan.nokia.androidappsinstallationapp.util.AlertDialogs.NetworkAlertListener;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.lang.ref.WeakReference;

/**
 * Wizard step that guides the tilt of the outdoor modem and registers its location
 */
public class TiltOutdoorModemCommonActivity extends CompassMapActivity {

    /**
     * Log tag used by this activity and by the static RegisterTask.
     */
    private static final String TAG = "LTTH-I-TiltOduPole";

    /* Page components */
    private TextView hintView;
    private ImageView arrowRed;
    private ImageView arrowGreen;
    /**
     * Alignment state currently shown; updateAlignmentUi compares against it, so the views change
     * only on a transition.
     */
    private boolean aligned;
    private ImageView calibrationIcon;
    private ImageView magnetIcon;
    private Button registerButton;

    private String hintText = "";
    /**
     * Read from the intent's poleFlow extra. It selects the title and hint, and the next screen
     * after a successful registration without a cable.
     */
    private boolean poleFlow = false;

    /* Reference to the common and local objects */
    private XduManager xduBridge;
    /**
     * The activity itself, used as context for alerts and intents inside anonymous callbacks,
     * where this would be the callback object.
     */
    private Context appContext = this;
    private MapState setupStore;
    private ControllerApi controllerApi;
    /**
     * The running registration, kept so onPause can cancel it; null when none is running.
     */
    private AsyncTask registerTask = null;

    /**
     * Created in RegisterTask.onPreExecute and dismissed when the task finishes, is cancelled, or
     * the activity pauses.
     */
    private ProgressDialog progressDialog = null;

    /* Information from setupStore */

    private boolean antennaTunable;
    /**
     * Limits from xduBridge. maxAngle alone sets the tolerance for a tunable antenna; both set the
     * clamp range in clampRotation.
     */
    private int minAngle;
    private int maxAngle;
    /**
     * Orientation at the last arrow redraw, used to skip changes of 2 degrees or less.
     */
    private float lastAzimuth = 0;

    /**
     * Tilt instruction from clampRotation, taken from the last aligned rotation and sent on
     * register.
     */
    private int clampedRotation;
    /**
     * Latest orientation rounded to an int, updated on every orientation callback whether or not
     * the arrows move.
     */
    private int rotation;


    /**
     * Both read once in loadSetupState; updateBearing uses the bearing between them, and
     * deviceLocation is the location sent on register.
     */
    private LatLng deviceLocation;
    private LatLng targetLocation;
    /**
     * These flags choose the next screen after success, and together with isLocked they decide
     * whether angles are sent.
     */
    private boolean hasCableConnected;
    private boolean isIduPresent;
    private boolean isLocked;

    /**
     * Outer instance, handed to RegisterTask from the register listener.
     */
    private final TiltOutdoorModemCommonActivity self = this;

    /**
     * True until the first location update, which gets a slower 2000 ms camera animation instead
     * of 100 ms.
     */
    private boolean firstFix = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tilt_outdoor_modem_common);

        // Enabling action bar back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeping the screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The intent is expected to carry extras; a missing poleFlow key gives the wall variant.
        poleFlow = getIntent().getExtras().getBoolean("poleFlow", false);
        if(poleFlow){
            getSupportActionBar().setTitle(R.string.label_tilt_odu_pole_flow);
            hintText = getResources().getString(R.string.hint_tilt_odu_pole_flow);
        }else{
            getSupportActionBar().setTitle(R.string.label_tilt_odu_wall_flow);
            hintText = getResources().getString(R.string.hint_tilt_odu_wall_flow);
        }

        // loadSetupState at the end of onCreate reads from these singletons, so they must be
        // assigned before it runs.
        setupStore = MapState.getInstance();
        controllerApi = ControllerApi.getInstance(this);
        xduBridge = XduManager.getInstance();

        hintView = (TextView) findViewById(R.id.hint_tilt_outdoor_modem_pole).findViewById(R.id.hint_text);
        hintView.setText(hintText);

        // get layout
        View topLayout = (View) findViewById(R.id.map_tilt_odu_pole);

        // setup red arrow
        arrowRed = (ImageView) topLayout.findViewById(R.id.imageViewArrow);
        arrowRed.setImageResource(R.drawable.img_arrow_red);
        arrowRed.setVisibility(View.INVISIBLE);

        // setup green arrow
        arrowGreen = (ImageView) topLayout.findViewById(R.id.imageViewArrow2);
        arrowGreen.setImageResource(R.drawable.img_arrow_green);
        // Starts unaligned, with the red arrow shown and the green one hidden, matching aligned =
        // false below.
        arrowRed.setVisibility(View.VISIBLE);
        arrowGreen.setVisibility(View.INVISIBLE);

        aligned = false;

        // setup calibration dialog icon
        this.calibrationIcon = (ImageView) findViewById(R.id.calibrationIcon);
        // Hidden until setCalibrationAlertHidden(false) shows it; the magnet icon likewise waits
        // for setMagneticAlertVisible(true).
        this.calibrationIcon.setVisibility(View.GONE);
        calibrationIcon.setOnClickListener(new CalibrationClickListener());

        // setup magnetic dialog icon
        this.magnetIcon = (ImageView) findViewById(R.id.magnetIcon);
        this.magnetIcon.setVisibility(View.GONE);
        magnetIcon.setOnClickListener(new MagnetClickListener());


        // setup register button
        registerButton = (Button) findViewById(R.id.button_tilt_outdoor_modem_pole).findViewById(R.id.button);
        // Stays disabled until updateAlignmentUi first sees an aligned orientation.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(new RegisterClickListener());

        // A failure to set up the location client only shows a toast with the exception text, and
        // onCreate continues.
        try {
            initApiClient();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }

        // Loads the stored state and sets the initial wall bearing.
        loadSetupState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        // Every item is reported as handled, but only the home button acts, by going back.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After cancel(true) onPostExecute does not run; RegisterTask.onCancelled dismisses the
        // spinner instead.
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }

        // Closing an open alert also resets status to NOT_SET, so the alert's pending step does
        // not linger after pause.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            this.status = MapStatus.NOT_SET;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The hint is refreshed first, so it reflects network and GPS state even when an open
        // alert makes the method return before onMapSetup.
        updateHint();

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        onMapSetup();
    }

    @Override
    protected MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map2);
    }

    @Override
    protected NetworkAlertListener getDialogType() {
        return new LocationSettingsListener();
    }

    @Override
    protected void onMapSetup() {
        // The checks run in order and stop at the first failure: network, then GPS, then the
        // location client connection. Confirming either dialog reruns this method through
        // LocationSettingsListener.
        if(!isNetworkAvailable()){
            showNoInternetDialog();
        }else if (!isGpsEnabled()){
            showGpsDialog();
        }else if(!getApiClient().isConnected()){
            getApiClient().connect();
        }
    }

    @Override
    protected void onLocationUpdated(Location location) {
        if (location == null) {
            AppLog.error(TAG, "HandleNewLocation called with null location");
            return;
        }

        AppLog.info(TAG, "Handling new location " + location.toString());
        // Camera animation length in milliseconds.
        int delay = 100;

        if (firstFix) {
            delay = 2000;
            firstFix = false;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        LatLng newLocation = new LatLng(latitude, longitude);
        setupStore.setLocation(newLocation);
        // Camera following is off during the animation and is turned back on in onFinish; a
        // cancelled animation leaves it off.
        setCameraFollow(false);

        int zoom = 18;
        // The current zoom is kept, truncated to an int; a missing map throws NullPointerException
        // here and leaves 18.
        try {
            zoom = (int) getMap().getCameraPosition().zoom;
        } catch (NullPointerException ignored) {
        }

        // A zoom outside 14 to 20 is reset. For example, a camera at 10.7 truncates to 10, which
        // is below 14, so the location is shown at 18.
        if (zoom < 14 || zoom > 20) {
            zoom = 18;
        }

        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(newLocation, zoom);

            getMap().animateCamera(update, delay, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    setCameraFollow(true);
                }

                @Override
                public void onCancel() {
                }
            });
        } catch (NullPointerException e) {
            // Without a map the failure is logged both locally and to Crashlytics, and the
            // geomagnetic update below still runs.
            AppLog.error(TAG, "Could not animate map. HandleNewLocation called with null Google Map");

            Crashlytics.log("Could not animate map. HandleNewLocation called with null Google Map");
            Crashlytics.logException(e);
        }
        updateGeomagneticField(location);
    }

    /**
     * Shows the first unmet requirement, in the same order onMapSetup checks them, and otherwise
     * the flow's own hint.
     */
    private void updateHint() {
        if(!isNetworkAvailable()){
            hintView.setText(R.string.need_location_connect_to_internet);
        }else if(!isGpsEnabled()){
            hintView.setText(R.string.find_your_location_enable_location_services);
        }else{
            hintView.setText(hintText);
        }
    }

    private boolean isNetworkAvailable(){
        return NetworkUtils.isNetworkConnected(TiltOutdoorModemCommonActivity.this);
    }

    /**
     * MapUtils computes the bearing from the device location to the base station location and
     * normalizes it before it is passed to setWallAngle.
     */
    private void updateBearing() {
        float newBearing = MapUtils.computeBearing(deviceLocation,
                targetLocation);
        newBearing = MapUtils.normalizeAngle(newBearing);
        setWallAngle(newBearing);
    }

    private void handleRegistrationResult(int result) {
        // A nonzero result is an error code, including the -1 RegisterTask returns on bad
        // arguments. ControllerApi maps it to a localized message and a flag that is passed on to
        // the alert.
        if (result != 0) {
            ControllerApi.ErrorMessage msg =
                    controllerApi.getErrorMessage(appContext, result);

            String localizedMessage = msg.message;
            boolean unsupported = msg.error;
            // Code -3 shows a note whose acknowledgement continues to FinalTestsActivity. Any
            // other code shows an error alert with no callback, which leaves the user on this
            // step.
            if (result == -3) {

                dialog = AlertDialogs.showAlert(
                        appContext,
                        AlertDialogs.AlertType.NOTE,
                        localizedMessage,
                        unsupported,
                        new AlertDialogs.AlertCallback() {

                            @Override
                            public void onAcknowledged() {

                                startActivity(new Intent(appContext, FinalTestsActivity.class));
                            }
                        }
                );
                this.status = MapStatus.ERROR;

            } else {
                dialog = AlertDialogs.showAlert(
                        appContext,
                        AlertDialogs.AlertType.ERROR,
                        localizedMessage,
                        unsupported,
                        null);
                this.status = MapStatus.ERROR;
            }
        } else {
            // On success with a cable connected, the user goes to InstallIduActivity if an IDU is
            // present and to ConnectCableActivity if not. Without a cable, the pole flow goes to
            // LockODUActivityPole and the wall flow to InstallMountActivity.
            if(hasCableConnected){
                if(isIduPresent){
                    startActivity(new Intent(getApplicationContext(), InstallIduActivity.class));
                }else{
                    startActivity(new Intent(getApplicationContext(), ConnectCableActivity.class));
                }
            }else{
                if(poleFlow){
                    startActivity(new Intent(getApplicationContext(), LockODUActivityPole.class));
                }else{
                    startActivity(new Intent(getApplicationContext(), InstallMountActivity.class));
                }
            }
        }
    }

    private void loadSetupState() {
        deviceLocation = setupStore.getLocation();
        targetLocation = setupStore.getBaseStationLocation();
        // The field names differ from the getters: the cable and IDU flags come from the store's
        // ODU and IDU type flags, and isLocked comes from isConnected.
        hasCableConnected = setupStore.isNonNokiaOdu();
        isIduPresent = setupStore.isNonNokiaIdu();
        isLocked = setupStore.isConnected();
        antennaTunable = setupStore.isAntennaTunable();

        String udid = setupStore.getUdid();

        // Both angle limits come from xduBridge, keyed by the udid. They set the tunable
        // tolerance and the clamp range.
        minAngle = xduBridge.getAntennaTuningAngle(udid);
        maxAngle = xduBridge.getAntennaTuningAngleWithTilt(udid);
        // Needs both locations loaded above.
        updateBearing();
    }

    @Override
    protected void onOrientationUpdated(float orientation, float bearing) {

        // Rounded on every call, so the alignment check and the angles sent on register use the
        // newest value even when the arrows are not redrawn.
        rotation = Math.round(orientation);

        // only update rotation if there is a significant change
        if (Math.abs(orientation - lastAzimuth) > 2f) {

            // Rotate red arrow
            arrowRed.setRotation(rotation);
            // Adjust direction of the arrow
            arrowGreen.setRotation(rotation);

            rotateCamera(bearing);
            // lastAzimuth moves only on a redraw, so slow drift accumulates. From 10, a reading of
            // 11.5 is skipped, while 12.5 redraws and becomes the new reference.
            lastAzimuth = orientation;
        }

        // check angular position
        int deviation = 6;
        // The default tolerance is 6 degrees. A tunable antenna uses (maxAngle - 5) / 2 in integer
        // division, with a floor of 10: maxAngle 35 gives 15, and maxAngle 20 gives 7, which is
        // raised to 10.
        if (antennaTunable) {
            deviation = (maxAngle - 5) / 2;
            if (deviation < 10) {
                deviation = 10;
            }
        }


        // Aligned when the rounded orientation lies within plus or minus deviation of 0.
        boolean corrected = Math.abs(rotation) <= deviation;

        // show/hide alignment state
        if (corrected) {
            updateAlignmentUi(true);
            // Angles are stored only while aligned, so after the device moves out the store keeps
            // the last aligned values.
            setupStore.setMeasuredWallAngle(rotation);
            clampedRotation = clampRotation(rotation);
            setupStore.setInstructedTiltAngle(clampedRotation);
        } else {
            updateAlignmentUi(false);
        }
    }


    @Override
    protected void setCalibrationAlertHidden(boolean hidden) {

        if (hidden) {
            this.calibrationIcon.setVisibility(View.GONE);
        } else {
            this.calibrationIcon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void setMagneticAlertVisible(boolean visible) {

        if (visible) {
            this.magnetIcon.setVisibility(View.VISIBLE);
        } else {
            this.magnetIcon.setVisibility(View.GONE);
        }

    }

    private void updateAlignmentUi(boolean corrected) {

        // Acts only on a change of state; repeated calls with the same value leave the views and
        // button untouched.
        if (corrected && !aligned) {
            arrowGreen.setVisibility(View.VISIBLE);
            arrowRed.setVisibility(View.INVISIBLE);
            registerButton.setEnabled(true);

            aligned = true;
        } else if (!corrected && aligned) {

            arrowRed.setVisibility(View.VISIBLE);
            arrowGreen.setVisibility(View.INVISIBLE);
            registerButton.setEnabled(false);

            aligned = false;
        }

    }

    /**
     * Returns the threshold with the sign of pad when pad lies beyond half the angle range, and 0
     * otherwise, never pad itself. With min 10 and max 30 the threshold is 10, so 12 gives 10, -15
     * gives -10 and 7 gives 0.
     */
    private int clampRotation(int pad) {
        int threshold = (maxAngle - minAngle) / 2;

        if (pad > threshold) {
            return threshold;
        } else if (pad < -threshold) {
            return -threshold;
        } else {
            return 0;
        }
    }


    private class CalibrationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            showCalibrationDialog();
        }
    }

    private class MagnetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            showMagneticDialog();
        }
    }

    private class RegisterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Angles are sent only when the modem is neither locked nor cable-connected; the angle
            // values are passed either way.
            boolean sendAngles = !(isLocked || hasCableConnected);
            // The argument order must match the indexes read in runRegistration. The boolean and
            // ints are boxed here and unboxed there.
            registerTask = new RegisterTask(self)
                    .execute(setupStore.getUdid(),
                            setupStore.getPin(),
                            deviceLocation, sendAngles,
                            rotation,
                            clampedRotation);
        }
    }

    /**
     * Static and holding the activity only weakly, so the pending task does not keep a destroyed
     * activity from being collected. It runs the network call off the main thread and passes the
     * result to handleRegistrationResult.
     */
    private static class RegisterTask extends AsyncTask {

        private WeakReference<TiltOutdoorModemCommonActivity> activityRef;
        private ControllerApi controllerApi;

        public RegisterTask(TiltOutdoorModemCommonActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            TiltOutdoorModemCommonActivity activity = activityRef.get();
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.setMessage(activity.getResources().getString(R.string.registering_odu_location));
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The result is an Integer, cast back in onPostExecute.
            return runRegistration(objects);
        }

        protected Integer runRegistration(Object... params) {

            // Returns -1 for too few arguments, a collected activity or a failed cast, and
            // handleRegistrationResult treats that as an error.
            if (params == null || params.length < 6) {
                return -1;
            }

            TiltOutdoorModemCommonActivity activity = activityRef.get();
            if (activity == null) {
                return -1;
            }

            controllerApi = activity.controllerApi;

            String udid;
            String pin;
            LatLng loc;
            boolean sendAngles;
            int measuredWallAngle;
            int instructedTiltAngle;

            try {
                udid = (String) params[0];
                pin = (String) params[1];
                loc = (LatLng) params[2];
                // Casting from Object unboxes Boolean and Integer; a wrong type throws
                // ClassCastException, which is caught below.
                sendAngles = (boolean) params[3];
                measuredWallAngle = (int) params[4];
                instructedTiltAngle = (int) params[5];
            } catch (Exception e) {
                AppLog.error(TAG, "Error while parsing parameters. Exception " + e);
                return -1;
            }

            // Runs on the background thread, before setOduLocation.
            controllerApi.updateSecurityProvider(activity);

            // The controller's code is returned unchanged, and handleRegistrationResult treats 0
            // as success.
            return controllerApi.setOduLocation(udid,
                    pin,
                    loc, sendAngles,
                    measuredWallAngle,
                    instructedTiltAngle);
        }

        @Override
        protected void onPostExecute(Object o) {
            onRegistrationFinished((Integer) o);
        }

        private void onRegistrationFinished(Integer result) {
            super.onPostExecute(result);

            final TiltOutdoorModemCommonActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The spinner is closed before the result opens an alert or the next screen.
            activity.progressDialog.dismiss();

            activity.handleRegistrationResult(result);

        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true), for example from onPause.
            TiltOutdoorModemCommonActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            super.onCancelled();
        }
    }

    private class LocationSettingsListener implements NetworkAlertListener {

        @Override
        public void onSettingsRequested() {
            // Falls back to the general settings screen if the location settings screen cannot be
            // started.
            try {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }

        @Override
        public void onCellularSettingsRequested() {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }

        @Override
        public void onGpsConfirmed() {
            // After the user confirms, the status is reset, the hint is refreshed and the network,
            // GPS and client checks run again.
            TiltOutdoorModemCommonActivity.this.status = MapStatus.NOT_SET;
            updateHint();
            onMapSetup();
        }

        @Override
        public void onCellularConfirmed() {
            TiltOutdoorModemCommonActivity.this.status = MapStatus.NOT_SET;
            updateHint();
            onMapSetup();
        }
    }
}
