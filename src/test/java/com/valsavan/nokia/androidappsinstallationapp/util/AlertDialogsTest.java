/*
 * Robolectric tests of the AlertDialogs helpers over a real AppCompatActivity. The first test
 * takes showAlert through four cases: a plain note, an error with support text but no service
 * number, a number without telephony, and a number with telephony, where the neutral button dials
 * it. The second checks that the GPS and cellular dialogs never stack: while one is showing,
 * asking for the other returns the open one. The shared calls list records which listener or
 * callback methods fired, and in what order.
 */
package com.valsavan.nokia.androidappsinstallationapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.valsavan.nokia.androidappsinstallationapp.ControllerApi;
import com.valsavan.nokia.androidappsinstallationapp.MapState;
import com.valsavan.nokia.androidappsinstallationapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {

    private AppCompatActivity activity;
    /**
     * Callback and listener methods append here, so a test can compare the list to see what fired
     * and in which order.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes a fresh activity through create, start, resume and visible before each
        // test.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Effects of a click, such as dismissal and listener calls, can be posted to the main
        // looper, so idling runs them before the asserts look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertAddsSupportAndSerialAndCallsSupportOnlyWithNumberAndTelephony() {
        // the serial is the facility id's unit serial, as the device library reports it
        MapState.getInstance().setUdid("U3NK00012345");
        // Expected body with the support flag: the message, the support line, then the serial
        // label and the udid minus its first two characters, as "U3NK00012345" becomes
        // "NK00012345".
        String support = "Link lost\n" + activity.getString(R.string.contact_customer_support) + "\n"
                + activity.getString(R.string.odu_serial_number) + " NK00012345";

        // A null type falls back to the note title, and a false support flag leaves the message
        // exactly as passed, with no call button.
        AlertDialog dialog = AlertDialogs.showAlert(activity, null, "Link lost", false, null);
        assertEquals(activity.getString(R.string.alert_type_note), text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Link lost", text(dialog, android.R.id.message));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        // no service number yet
        dialog = AlertDialogs.showAlert(activity, AlertDialogs.AlertType.ERROR, "Link lost", true, null);
        assertEquals(activity.getString(R.string.alert_type_error), text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        // The support and serial lines are added even before a service number exists; only the
        // call button depends on the number.
        assertEquals(support, text(dialog, android.R.id.message));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        ControllerApi.getInstance(activity).setServiceTel(activity, "+3581000000");
        // A stored number alone is not enough: with FEATURE_TELEPHONY off, the call button stays
        // hidden.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        dialog = AlertDialogs.showAlert(activity, AlertDialogs.AlertType.ERROR, "Link lost", true, null);
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        dialog = AlertDialogs.showAlert(activity, AlertDialogs.AlertType.ERROR, "Link lost", true, new AlertDialogs.AlertCallback() {
            @Override
            public void onAcknowledged() {
                calls.add("ok");
            }
        });
        // The neutral button starts ACTION_DIAL for tel: plus the stored number and closes the
        // dialog without running onAcknowledged, which is why calls stays empty.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+3581000000", dial.getDataString());
        assertFalse(dialog.isShowing());
        assertEquals(0, calls.size());
    }

    @Test
    public void gpsAndCellularDialogsDoNotStack() {
        AlertDialogs.NetworkAlertListener listener = new AlertDialogs.NetworkAlertListener() {
            public void onSettingsRequested() { calls.add("gpsSettings"); }
            public void onCellularSettingsRequested() { calls.add("cellularSettings"); }
            public void onGpsConfirmed() { calls.add("gpsOk"); }
            public void onCellularConfirmed() { calls.add("cellularOk"); }
        };
        AlertDialog gps = AlertDialogs.showGpsDisabledAlert(activity, listener);
        assertEquals(activity.getString(R.string.gps_not_enabled_alert_message), text(gps, android.R.id.message));
        // While the GPS dialog is showing, the cellular request returns that same dialog instead
        // of opening a second one.
        assertSame(gps, AlertDialogs.showCellularDisabledAlert(activity, listener));

        // Positive on the GPS dialog reports onGpsConfirmed and dismisses it, and only after that
        // can the cellular dialog open.
        click(gps, AlertDialog.BUTTON_POSITIVE);
        AlertDialog cellular = AlertDialogs.showCellularDisabledAlert(activity, listener);
        assertNotSame(gps, cellular);
        assertEquals(activity.getString(R.string.connect_to_cellular_network), text(cellular, android.R.id.message));
        click(cellular, AlertDialog.BUTTON_NEUTRAL);
        // The order shows that each button reached only its own listener method: positive on GPS
        // gives gpsOk, and neutral on cellular gives cellularSettings.
        assertEquals("[gpsOk, cellularSettings]", calls.toString());
    }
}
