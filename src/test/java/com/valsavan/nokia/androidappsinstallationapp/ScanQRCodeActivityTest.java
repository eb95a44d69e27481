/*
 * Robolectric tests for the QR scan screen against the local test controller from TestEnv. They
 * cover the permission dialog, codes that name their controller, bare udids that ask for a
 * controller id or a manual address and credentials, the input filters, the PIN round trip and the
 * controller error alerts. The test plays the camera by calling the BarcodeCallback the screen
 * registered, then idles the main looper. Controller contact finishes off the main thread, so
 * await polls until the progress dialog closes. Results land in the MapState, ControllerApi and
 * XduManager singletons.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.valsavan.nokia.androidappsinstallationapp.util.ServerCredentials;
import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The QR scan screen with the device-library and controller stand-ins; the test plays the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeActivityTest {

    /**
     * The settings id and imsi are followed by a trailing separator, so appending a udid gives a
     * full three-field code.
     */
    private static final String LISTED = "OPER0001\\244911234567890\\";

    @Before
    public void setUp() throws Exception {
        // Any scan that reaches the controller needs it reachable; other tests use the returned
        // value as its port.
        TestEnv.controller();
        MapState.getInstance().reset();
        // Helsinki: the nearest cell is 101 (3500 MHz), about 180 m away.
        MapState.getInstance().setLocation(new LatLng(60.1699, 24.9384));
        // Every data source gets media info, because ShadowMediaPlayer fails on sources it has not
        // been told about whenever the screen plays a sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void withoutCameraPermissionTheDialogClosesTheTask() {
        // The camera permission is not granted here, unlike in start(), so the screen shows its
        // permission dialog.
        ScanQRCodeActivity activity = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        AlertDialog dialog = latest();
        assertEquals(text(R.string.permissions_not_granted_msg), message(dialog));
        click(dialog, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listedCodeIsStoredAndItsControllerContacted() throws Exception {
        ScanQRCodeActivity activity = start();
        // The flag is set true first, so the final assertion shows that handling the scan cleared
        // it.
        ControllerApi.getInstance(activity).setInstallDone(activity, true);
        scan(activity, LISTED + "U3NK00012345", BarcodeFormat.QR_CODE);
        await();
        assertEquals(OpenPackageActivity.class.getName(), next(activity));
        MapState state = MapState.getInstance();
        assertEquals(LISTED + "U3NK00012345", state.getQrCode());
        assertEquals("U3NK00012345", state.getUdid());
        assertTrue(state.hasImsi() && state.isAntennaTunable() && state.isWallMount());
        assertFalse(state.isNonNokiaOdu() || state.isNonNokiaIdu());
        assertEquals("", state.getPin());
        assertEquals(60.171, state.getBaseStationLocation().latitude, 1e-6);
        assertEquals(101, state.getCellId());
        // pci and earfcn have no getters, so they are read by reflection. The values come from the
        // controller's answer for cell 101.
        assertEquals(11, (int) ReflectionHelpers.getField(state, "pci"));
        assertEquals(42590, (int) ReflectionHelpers.getField(state, "earfcn"));
        // The distance is checked within a range, because its exact value depends on how the
        // screen measures it.
        assertTrue(state.getDistanceToBs() > 100 && state.getDistanceToBs() < 300);
        XduManager xdu = XduManager.getInstance();
        // The config package kept by XduManager must equal, byte for byte, the file the test
        // controller serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/controller/odu-config.txt")),
                (byte[]) ReflectionHelpers.getField(xdu, "configPackage"));
        assertEquals("internet", ReflectionHelpers.getField(xdu, "pendingApnConfig"));
        assertFalse(ControllerApi.getInstance(activity).isInstallDone());
    }

    @Test
    public void rejectedCodeAndDataMatrixGetTheWrongQrDialog() {
        ScanQRCodeActivity activity = start();
        AlertDialog previous = null;
        // OK resumes scanning, and the same code is handled again.
        for (int i = 0; i < 2; i++) {
            scan(activity, LISTED + "U3NK0001", BarcodeFormat.QR_CODE);
            AlertDialog dialog = latest();
            // A new dialog each time shows that the rejection is handled again rather than
            // swallowed; on the first pass, previous is null.
            assertNotSame(previous, dialog);
            assertEquals(text(R.string.wrong_qr_alert_message), message(dialog));
            click(dialog, BUTTON_POSITIVE);
            previous = dialog;
        }
        // A valid bare udid in a Data Matrix symbol is still rejected, so only the QR format is
        // accepted.
        scan(activity, "U3NK00012345", BarcodeFormat.DATA_MATRIX);
        assertNotSame(previous, latest());
        assertEquals(text(R.string.wrong_qr_alert_message), message(latest()));
    }

    @Test
    public void bareUdidAsksForTheControllerId() throws Exception {
        ScanQRCodeActivity activity = start();
        scan(activity, "U3NK00012345", BarcodeFormat.QR_CODE);
        AlertDialog dialog = latest();
        EditText id = dialog.findViewById(R.id.controller_id);
        assertFalse(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        // Rejected entries: 33 characters, a space, a newline, and empty. The 32-character id on
        // the next line enables OK, so 32 is the length limit.
        for (String bad : new String[] {"A23456789012345678901234567890123", "OPER 0001", "OPER\n0001", ""}) {
            id.setText(bad);
            assertFalse(bad, dialog.getButton(BUTTON_POSITIVE).isEnabled());
        }
        id.setText("A2345678901234567890123456789012");
        assertTrue(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        // The controller id is not known, so the screen shows the provide-controller-id error.
        click(dialog, BUTTON_POSITIVE);
        AlertDialog error = latest();
        assertEquals(text(R.string.provide_controller_id_dialog_error), message(error));
        click(error, BUTTON_POSITIVE);

        // After the error, a new scan opens a new dialog, and OPER0001 is a known controller, so
        // it succeeds.
        scan(activity, "U3NK00012345", BarcodeFormat.QR_CODE);
        dialog = latest();
        ((EditText) dialog.findViewById(R.id.controller_id)).setText("OPER0001");
        click(dialog, BUTTON_POSITIVE);
        await();
        assertEquals(OpenPackageActivity.class.getName(), next(activity));
    }

    @Test
    public void manualEntryIsSavedAndOfferedForTheNextBareUdid() throws Exception {
        int port = TestEnv.controller();
        ScanQRCodeActivity activity = start();
        scan(activity, "U3NK00012345", BarcodeFormat.QR_CODE);
        // The neutral button swaps the controller-id dialog for manual entry of address, user name
        // and password.
        click(latest(), BUTTON_NEUTRAL);
        AlertDialog dialog = latest();
        EditText url = dialog.findViewById(R.id.url_input);
        EditText user = dialog.findViewById(R.id.auth_input_username);
        EditText password = dialog.findViewById(R.id.auth_input_password);
        url.setText("https://localhost:" + port);
        user.setText("fieldtech");
        password.setText("Field_T");
        // A seven-character password keeps OK disabled, while the longer one on the next line
        // enables it.
        assertFalse(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        password.setText("Field_Tech.2024");
        assertTrue(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        // new char[129] holds 129 '\0' characters, so the replacement gives a 129-character user
        // name, which disables OK again.
        user.setText(new String(new char[129]).replace('\0', 'u'));
        assertFalse(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        user.setText("fieldtech");
        click(dialog, BUTTON_POSITIVE);
        await();
        assertEquals(OpenPackageActivity.class.getName(), next(activity));
        assertEquals("https://localhost:" + port, ServerCredentials.getUrl());

        // The next bare udid offers the stored controller, whose address and credentials Yes applies.
        ReflectionHelpers.setStaticField(ControllerApi.class, "baseUrl", "https://localhost");
        ReflectionHelpers.setStaticField(ControllerApi.class, "authCredentials", "nobody:nothing");
        ScanQRCodeActivity again = start();
        scan(again, "U3NK00012345", BarcodeFormat.QR_CODE);
        assertEquals(text(R.string.connect_to_same_controller_alert_msg), message(latest()));
        click(latest(), BUTTON_POSITIVE);
        await();
        assertEquals(OpenPackageActivity.class.getName(), next(again));
    }

    @Test
    public void inputFiltersDropCharactersOutsideTheirSets() {
        ScanQRCodeActivity activity = start();
        scan(activity, "U3NK00012345", BarcodeFormat.QR_CODE);
        EditText id = latest().findViewById(R.id.controller_id);
        // Each append is filtered as a whole: space, newline and their mix are dropped, leaving
        // only OPER.
        id.append("OPER");
        id.append(" ");
        id.append("\n");
        id.append(" \n");
        assertEquals("OPER", id.getText().toString());
        click(latest(), BUTTON_NEUTRAL);
        EditText url = latest().findViewById(R.id.url_input);
        EditText user = latest().findViewById(R.id.auth_input_username);
        // The URL field already holds the scheme prefix seen in the expected value. The insertion
        // "a b" is dropped entirely because of its space, while host~! passes.
        url.append("a b");
        url.append("host~!");
        assertEquals("https://host~!", url.getText().toString());
        // The user name drops ab-c as a whole because of '-' and drops '#', but keeps A@z!_.9.
        user.append("ab-c");
        user.append("A@z!_.9");
        user.append("#");
        assertEquals("A@z!_.9", user.getText().toString());
    }

    @Test
    public void pinAskedByTheControllerIsSentWithTheNextScan() throws Exception {
        ScanQRCodeActivity activity = start();
        scan(activity, LISTED + "U3NK00024680", BarcodeFormat.QR_CODE);
        // The controller asks for a PIN on the first scan of this udid, so the dialog shown is the
        // PIN prompt.
        AlertDialog dialog = await();
        assertEquals(text(R.string.give_pin_alert_dialog_msg), message(dialog));
        ((EditText) dialog.findViewById(R.id.pin_input)).setText("2468");
        click(dialog, BUTTON_POSITIVE);
        // The scan is repeated because the stored PIN is only sent with the next request.
        scan(activity, LISTED + "U3NK00024680", BarcodeFormat.QR_CODE);
        await();
        assertEquals(OpenPackageActivity.class.getName(), next(activity));
        assertEquals("2468", MapState.getInstance().getPin());
    }

    @Test
    public void controllerErrorsGetTheirAlerts() throws Exception {
        ScanQRCodeActivity activity = start();
        // Already set up (-3), as a registered location makes it: the install is done and OK opens
        // the final tests.
        ControllerApi api = ControllerApi.getInstance(activity);
        // Registering the unit's location first makes the following scan return the already-set-up
        // answer.
        api.applyControllerConfig(activity, new LTTHCsettings().findController("OPER0001"));
        // setOduLocation returns 0 on success, so the location was registered before the scan.
        assertEquals(0, api.setOduLocation("U3NK00011111", "", MapState.getInstance().getLocation(), false, 0, 0));
        scan(activity, LISTED + "U3NK00011111", BarcodeFormat.QR_CODE);
        AlertDialog dialog = await();
        assertTrue(message(dialog).startsWith(text(R.string.cif_odu_already_setup)));
        assertTrue(api.isInstallDone());
        click(dialog, BUTTON_POSITIVE);
        assertEquals(FinalTestsActivity.class.getName(), next(activity));

        // A fixed unit cannot use the 3500 MHz cell.
        scan(activity, LISTED + "U5NK00067890", BarcodeFormat.QR_CODE);
        dialog = await();
        assertTrue(message(dialog).startsWith(text(R.string.odu_frequency_incompatibility_alert)));
        click(dialog, BUTTON_POSITIVE);

        // Any other error: its message, with the call button on a phone when a number is known.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        scan(activity, LISTED + "U3NK00099999", BarcodeFormat.QR_CODE);
        dialog = await();
        assertTrue(message(dialog).startsWith(text(R.string.cif_odu_not_registered)));
        assertEquals(View.VISIBLE, dialog.getButton(BUTTON_NEUTRAL).getVisibility());
        click(dialog, BUTTON_NEUTRAL);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The neutral button starts a dial intent with the support number known for this
        // controller.
        assertEquals("tel:+358401234567", dial.getDataString());
    }

    private static ScanQRCodeActivity start() {
        // The permission must be granted before the build, because the screen checks it at
        // creation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
    }

    /** Plays the camera: hands a decoded code to the callback the screen registered. */
    private static void scan(ScanQRCodeActivity activity, String code, BarcodeFormat format) {
        DecoratedBarcodeView view = activity.findViewById(R.id.barcode_scanner);
        // The callback is a private field of the inner BarcodeView, so reflection reads it. The
        // idle then runs the work the screen posts to the main looper.
        BarcodeCallback callback = ReflectionHelpers.getField(view.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(code, null, null, format), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the controller contact ends and returns the dialog shown then. */
    private static AlertDialog await() throws InterruptedException {
        // Polls at most 400 times at 50 ms, about 20 seconds, while a progress dialog is showing.
        // Each pass idles the main looper so that results posted from the background are handled.
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return latest();
    }

    private static AlertDialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog, for example a progress dialog
        // still showing, so callers see null instead of a cast error.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The idle runs the dismissals and follow-up dialogs that the button's handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String next(ScanQRCodeActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started, so the comparison fails with a plain
        // mismatch.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
