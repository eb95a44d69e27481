/*
 * Robolectric tests for the screen that guides the installer toward a base station: the cell id
 * label, the arrow that follows the compass, the magnetic-interference and calibration icons,
 * where Continue leads by mount type and distance, and the try-other-direction request to the
 * controller. The static helpers phone, locations, sensors, deliver, field and compass fake GPS
 * and sensor input, and FindYourLocationActivityTest reuses them. setUp must prepare permissions
 * and sensors before open builds the activity. AsyncTasks are held in TASKS until finishTasks runs
 * them, so each test decides when background work completes.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FindNearestTowerActivityTest {

    /**
     * ODU sits at the same point that field() models and that setUp stores as the unit location,
     * so the declination in the expectations matches the one the screen works with.
     */
    static final Location ODU = FindYourLocationActivityTest.fix(60.0, 25.0);

    /** Grants location, turns GPS on and gives the phone an accelerometer and a magnetometer. */
    static void phone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setLocationEnabled(true);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // compass() looks these sensors up with getDefaultSensor, so phone() must run first or the
        // events would carry a null sensor.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void deliver(Location location) {
        // simulateLocation hands the fix to the registered location listeners, and idling the main
        // looper runs any work they posted, so assertions made afterwards see the update.
        shadowOf(locations()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    static GeomagneticField field() {
        // The model uses sea level and the current time. It reports nanotesla, so callers divide
        // by 1000 to get the microtesla that magnetometer events carry.
        return new GeomagneticField(60.0f, 25.0f, 0f, System.currentTimeMillis());
    }

    /** A flat phone at ODU, its top `heading` degrees east of magnetic north, in `scale` times the expected field. */
    static void compass(float heading, float scale) {
        // h is the horizontal field in microtesla, times scale. For heading 0 the vector is {0, h,
        // -Z}, so the field lies along the phone's top edge; for heading 90 it is {-h, 0, -Z}. Z
        // is negated because the model counts down as positive, while a flat phone's z axis points
        // up. Every component is scaled, so the total magnitude becomes scale times the expected
        // strength.
        double h = field().getHorizontalStrength() / 1000.0 * scale, rad = Math.toRadians(heading);
        float[] magnetic = {(float) (-h * Math.sin(rad)), (float) (h * Math.cos(rad)), -field().getZ() / 1000.0f * scale};
        // Both readings are sent on every call, the magnetometer first and then gravity along +z
        // for a flat phone, so the screen always has a matching pair.
        for (int type : new int[]{Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER}) {
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors().getDefaultSensor(type))
                    .setValues(type == Sensor.TYPE_ACCELEROMETER ? new float[]{0, 0, 9.81f} : magnetic).build());
        }
    }

    private FindNearestTowerActivity activity;

    @Before
    public void setUp() {
        phone();
        // Without the paused executor, AsyncTasks would run whenever Robolectric chose, and the
        // assertions after a click could race the result.
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        open(new LatLng(60.0, 25.0), new LatLng(59.95, 25.0), 1201); // station due south
    }

    /** Starts the screen with MapState as the QR scan leaves it. */
    private void open(LatLng odu, LatLng station, int cellId) {
        // MapState is a singleton that several screens read. open overwrites the fields this
        // screen needs before building it, so each call gets a fresh activity with new inputs.
        MapState state = MapState.getInstance();
        state.setLocation(odu);
        state.setBaseStationLocation(station);
        state.setUdid("U3NK00011111");
        state.setPin("");
        state.setCellId(cellId);
        // setup() drives the activity through create, start, resume and visible, so the views and
        // listeners are live when this returns.
        activity = Robolectric.buildActivity(FindNearestTowerActivity.class).setup().get();
    }

    /** Holds the screens' AsyncTasks until finishTasks runs them. */
    static final PausedExecutorService TASKS = new PausedExecutorService();

    /** Runs the queued background work on its own thread to the end, then its result on the main looper. */
    static void finishTasks() {
        // runAll finishes doInBackground, and the idle then delivers the result that the task
        // posts back to the main thread.
        TASKS.runAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tryOtherDirectionAsksControllerWithCellsTriedSoFar() throws Exception {
        // Points ControllerApi at the local test controller with installer credentials; this must
        // happen before the click that sends the request.
        ControllerApi.getInstance(activity).applyControllerAddress("https://localhost:" + TestEnv.controller(),
                "installer", "installer-secret");
        open(new LatLng(60.175, 24.95), new LatLng(60.171, 24.941), 101);
        TextView cellId = (TextView) view(R.id.cell_id);
        View tryOther = view(R.id.button_try_other_direction).findViewById(R.id.button);

        // The click asks the controller for another cell, passing the cells tried so far; the
        // answer replaces the shown cell and the stored station position.
        tryOther.performClick();
        finishTasks();
        assertEquals("102", cellId.getText().toString());
        assertEquals(60.18, MapState.getInstance().getBaseStationLocation().latitude, 1e-6);

        // only station 102 lies within the controller's range of this position
        open(new LatLng(60.2, 25.12), new LatLng(60.18, 24.96), 102);
        // The button is fetched again because open replaced the activity, and the old view belongs
        // to the discarded one.
        View tryAgain = view(R.id.button_try_other_direction).findViewById(R.id.button);
        tryAgain.performClick();
        finishTasks();
        // Once the controller has no further cell, the button stays disabled and a dialog explains
        // why.
        assertFalse(tryAgain.isEnabled());
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_more_directions_available),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsCellIdAndArrowFollowsCompass() {
        assertEquals("1201", ((TextView) view(R.id.cell_id)).getText().toString());
        deliver(ODU);
        compass(30, 1);
        // The station is due south, a bearing of 180. The phone faces magnetic 30, which is true
        // 30 plus the declination d, so the arrow turns round(180 - 30 - d), for example 148 when
        // d is 2.
        float expected = Math.round(180 - 30 - field().getDeclination());
        assertEquals(expected, view(R.id.imageViewArrow).getRotation(), 0f);
    }

    @Test
    public void continueGoesToWallMountOnlyWithinDistanceLimit() {
        MapState state = MapState.getInstance();
        state.setWallMount(true);
        state.setDistanceToBs(2500); // device library limit for this unit type: 3000 m
        // 2500 m is within the 3000 m limit, so a wall mount is allowed and the route leads to
        // CheckMountActivity.
        assertEquals(CheckMountActivity.class.getName(), next(activity));
        state.setDistanceToBs(3500);
        // Beyond the limit the screen routes to pole mounting and also clears the wall-mount flag
        // in MapState.
        assertEquals(AttachODUToPoleActivity.class.getName(), next(activity));
        assertFalse(state.isWallMount());
        // With the flag now cleared, the route stays on pole mounting.
        assertEquals(AttachODUToPoleActivity.class.getName(), next(activity));
    }

    private String next(Activity activity) {
        view(R.id.button_continue).findViewById(R.id.button).performClick();
        // getNextStartedActivity removes the intent it returns, so successive calls each see the
        // activity started by the latest click.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void compassIconsFollowFieldAndAccuracyAndOpenTheirDialogs() {
        deliver(ODU);
        float strength = field().getFieldStrength() / 1000.0f;
        View magnet = view(R.id.magnetIcon), calibration = view(R.id.calibrationIcon);
        // Scaling by (s + 17) / s makes the measured total s + 17 µT, 17 away from the expected
        // value and inside the 18 µT tolerance. With s = 50 the scale is 1.34.
        compass(0, (strength + 17) / strength); // within 18 µT of the expected strength
        assertEquals(View.GONE, magnet.getVisibility());
        // Here the total is 19 µT below the expected value, outside the tolerance, so the icon
        // appears.
        compass(0, (strength - 19) / strength);
        assertEquals(View.VISIBLE, magnet.getVisibility());
        magnet.performClick();
        assertTitle(R.string.high_magnetic_interference_title);
        compass(0, 1);
        assertEquals(View.GONE, magnet.getVisibility());

        Sensor magnetometer = sensors().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The test calls the activity's sensor callback directly, as the SensorManager would when
        // accuracy drops.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.VISIBLE, calibration.getVisibility());
        calibration.performClick();
        assertTitle(R.string.calibration_needed_title);
        compass(0, 3); // no interference alert while calibration is needed
        assertEquals(View.GONE, magnet.getVisibility());
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(View.GONE, calibration.getVisibility());
    }

    private void assertTitle(int title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // alertTitle comes from the appcompat library's ids because the dialog is an appcompat
        // AlertDialog.
        assertEquals(activity.getString(title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog is dismissed so that it does not sit over the steps that follow.
        dialog.dismiss();
    }
}
