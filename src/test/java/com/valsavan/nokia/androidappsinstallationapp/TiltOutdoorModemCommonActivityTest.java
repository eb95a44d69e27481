package com.valsavan.nokia.androidappsinstallationapp;

import static com.valsavan.nokia.androidappsinstallationapp.FindNearestTowerActivityTest.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TiltOutdoorModemCommonActivityTest {

    private TiltOutdoorModemCommonActivity activity;
    private View register;

    @Before
    public void setUp() throws Exception {
        FindNearestTowerActivityTest.phone();
        // AsyncTasks run on the shared TASKS executor, so finishTasks() can drain the registration
        // request before the test asserts on its outcome.
        ShadowPausedAsyncTask.overrideExecutor(FindNearestTowerActivityTest.TASKS);
        ControllerApi.getInstance(RuntimeEnvironment.getApplication()).applyControllerAddress(
                "https://localhost:" + TestEnv.controller(), "installer", "installer-secret");
    }

    /** Starts the step as the wizard leaves it: station due north of the modem, no cable, no IDU. */
    private void open(String udid, boolean tunable, boolean poleFlow) {
        MapState state = MapState.getInstance();
        state.setLocation(new LatLng(60.175, 24.95));
        // The station is 0.025 degrees of latitude north of the modem at the same longitude, so
        // its bearing from the modem is 0, due north.
        state.setBaseStationLocation(new LatLng(60.2, 24.95));
        state.setUdid(udid);
        state.setPin("");
        state.setAntennaTunable(tunable);
        state.setNonNokiaOdu(false);
        state.setNonNokiaIdu(false);
        activity = Robolectric.buildActivity(TiltOutdoorModemCommonActivity.class,
                new Intent().putExtra("poleFlow", poleFlow)).setup().get();
        // The register button is the inner R.id.button of the included layout.
        register = activity.findViewById(R.id.button_tilt_outdoor_modem_pole).findViewById(R.id.button);
    }

    /**
     * Aligned means register enabled, imageViewArrow2 shown and imageViewArrow hidden; not aligned
     * is the reverse, with the hidden arrow INVISIBLE rather than GONE.
     */
    private void assertAligned(boolean aligned) {
        assertEquals(aligned, register.isEnabled());
        assertEquals(aligned ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.imageViewArrow2).getVisibility());
        assertEquals(aligned ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.imageViewArrow).getVisibility());
    }

    @Test
    public void alignedRegisterSendsLocationThenAlreadySetUpShowsNote() throws Exception {
        open("U3NK00022222", false, false);
        // With poleFlow false, the wall-flow title and hint are shown.
        assertEquals(activity.getString(R.string.label_tilt_odu_wall_flow), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.hint_tilt_odu_wall_flow), ((TextView) activity
                .findViewById(R.id.hint_tilt_outdoor_modem_pole).findViewById(R.id.hint_text)).getText().toString());
        assertAligned(false);

        FindNearestTowerActivityTest.deliver(FindNearestTowerActivityTest.ODU);
        // The compass value subtracts the field's declination, so the declination-corrected
        // heading ends 4 degrees west of north, which must still count as aligned.
        FindNearestTowerActivityTest.compass(-FindNearestTowerActivityTest.field().getDeclination() - 4, 1);
        assertAligned(true);

        // The first registration of U3NK00022222 continues to InstallMountActivity.
        register.performClick();
        finishTasks();
        assertEquals(InstallMountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        register.performClick();
        finishTasks();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the start posted by the dialog button is recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(FinalTestsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void poleFlowTextsAndControllerErrorShowsAlert() throws Exception {
        // This UDID makes the registration fail: the alert must carry the error title, and no next
        // screen may start.
        open("U3NK99999999", false, true);
        assertEquals(activity.getString(R.string.label_tilt_odu_pole_flow), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.hint_tilt_odu_pole_flow), ((TextView) activity
                .findViewById(R.id.hint_tilt_outdoor_modem_pole).findViewById(R.id.hint_text)).getText().toString());

        // Heading 0 matches the bearing to the station, so register is enabled before the click.
        activity.onOrientationUpdated(0, 0);
        register.performClick();
        finishTasks();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_type_error),
                ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviationAndClampFollowTheUnit() {
        MapState state = MapState.getInstance();
        // Against the fixed antenna's 6 degree limit, -6.4 still passes while 7 fails.
        open("U3NK00022222", false, false); // fixed antenna: 6 degrees
        activity.onOrientationUpdated(-6.4f, 0);
        assertAligned(true);
        activity.onOrientationUpdated(7, 0);
        assertAligned(false);

        // Deviation 20 passes and -21 fails. The instructed tilt is held to ±7: 20 gives 7 and -8
        // gives -7. At -21 it stays at the previous 7, and 7 gives 0.
        open("U3NK00022222", true, false); // tunable, angles 30/45: (45 - 5) / 2 = 20, clamp at 7
        activity.onOrientationUpdated(20, 0);
        assertAligned(true);
        assertEquals(7, state.getInstructedTiltAngle());
        activity.onOrientationUpdated(-21, 0);
        assertAligned(false);
        assertEquals(7, state.getInstructedTiltAngle());
        activity.onOrientationUpdated(-8, 0);
        assertEquals(-7, state.getInstructedTiltAngle());
        activity.onOrientationUpdated(7, 0);
        assertEquals(0, state.getInstructedTiltAngle());

        // For this unit the formula gives 7, which is raised to 10, so 10 passes and 11 fails.
        open("U5NK00067890", true, false); // tunable, angles 10/20: (20 - 5) / 2 = 7, raised to 10
        activity.onOrientationUpdated(10, 0);
        assertAligned(true);
        activity.onOrientationUpdated(11, 0);
        assertAligned(false);
    }
}
