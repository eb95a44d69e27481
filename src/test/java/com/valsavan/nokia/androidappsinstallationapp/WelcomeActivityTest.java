/*
 * Covers WelcomeActivity's start-up: the fine-location and camera permission request, the
 * rationale dialog, closing the app on denial, the EXIT extra, the Begin button and the offer to
 * resume an unfinished setup stored in ControllerApi. setUp writes a healthy device state through
 * TestEnv for every test. Dialogs appear through the main looper, so the helpers idle it before
 * reading the latest dialog and after each button click.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Order matters, because assertArrayEquals compares the requested array element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:200 - Ready", "device.udid:U3NK00012345");
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog posted to the main looper appear; getLatestDialog returns
        // null when none was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view holding the alert's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void missingPermissionsAreRequestedAndDenialClosesTheApp() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        // The same request code 132 is passed back to onRequestPermissionsResult below.
        assertEquals(132, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());

        // One denied entry is enough: location granted but camera denied still brings up the
        // closing dialog, and its OK finishes the activity.
        welcome.onRequestPermissionsResult(132, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog closing = latestDialog();
        assertEquals(app.getString(R.string.permissions_not_granted_msg), message(closing));
        click(closing, DialogInterface.BUTTON_POSITIVE);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void rationaleComesFirstAndItsOkRequests() {
        // Location is already granted and camera asks for a rationale. So nothing is requested
        // until the rationale's OK, and that request names only camera.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(welcome).getLastRequestedPermission());

        AlertDialog rationale = latestDialog();
        assertEquals(app.getString(R.string.permissions_rationale_msg), message(rationale));
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(welcome).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedStartsWithoutRequestAndBeginOpensNeedLocation() {
        // With both permissions granted, nothing is requested and no dialog appears.
        shadowOf(app).grantPermissions(PERMISSIONS);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        assertNull(latestDialog());

        welcome.findViewById(R.id.button_welcome).findViewById(R.id.button).performClick();
        assertEquals(NeedLocationActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitExtraFinishes() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent exit = new Intent(app, WelcomeActivity.class).putExtra("EXIT", true);
        // Only create() runs, so the activity must already be finishing by the end of onCreate.
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void unfinishedSetupIsOfferedYesResumesNoClears() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ControllerApi registry = ControllerApi.getInstance(app);
        // Stores a pending QR code; the next Welcome start offers to resume it and loads its UDID
        // into MapState, marking this U3 unit tunable.
        registry.setUnfinishedQrCode(app, "U3NK00012345");

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AlertDialog ask = latestDialog();
        assertEquals(app.getString(R.string.unfinished_previous_setup), message(ask));
        assertEquals("U3NK00012345", MapState.getInstance().getUdid());
        assertTrue(MapState.getInstance().isAntennaTunable());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(FinalTestsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // A second start gets the same offer because the Yes path kept the stored code; No clears
        // both the stored code and MapState's UDID to an empty string.
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(registry.getUnfinishedQrCode());
        assertEquals("", MapState.getInstance().getUdid());
    }
}
