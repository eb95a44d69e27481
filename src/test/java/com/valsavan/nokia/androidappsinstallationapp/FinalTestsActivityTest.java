/*
 * Runs FinalTestsActivity against device states set through TestEnv.device and checks the three
 * step icons, the summary text, the action button, the menu targets and the Wi-Fi prompt. reset
 * runs before each test, so every test starts from a cleared MapState and with the install not
 * marked done. start optionally sets a connected Wi-Fi network before building the activity,
 * because the activity checks the network when it is created. The await and step helpers then read
 * what the screen shows as the device state changes.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FinalTestsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FinalTestsActivity activity;

    @Before
    public void reset() {
        MapState.getInstance().reset();
        ControllerApi.getInstance(app).setInstallDone(app, false);
    }

    /**
     * With wifi true, a connected TYPE_WIFI network is made active before setup. With false, the
     * default network is left, which leads to the Wi-Fi dialog.
     */
    private void start(boolean wifi) {
        if (wifi) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        activity = Robolectric.buildActivity(FinalTestsActivity.class).setup().get();
    }

    /** Polls until the summary shows the text, as the screen does once a second. */
    private void awaitSummary(int text) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the looper by 500 ms, so the
        // once-a-second refresh runs every second round. This gives up to 500 rounds before the
        // assertion reports the last summary.
        TextView summary = (TextView) activity.findViewById(R.id.testingSummary);
        for (int i = 0; i < 500 && !summary.getText().toString().equals(app.getString(text)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(app.getString(text), summary.getText().toString());
    }

    /** The step's icon, or 0 while it is still testing. */
    private int step(int frame) {
        ImageView icon = (ImageView) activity.findViewById(frame).findViewById(R.id.imageView);
        // getCreatedFromResId gives the drawable's resource id, for example R.drawable.icn_ok. A
        // hidden icon returns 0, which the tests use as "still testing".
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    private Button actionButton() {
        // The clickable view is the inner R.id.button inside the included button_finish layout.
        return (Button) activity.findViewById(R.id.button_finish).findViewById(R.id.button);
    }

    @Test
    public void healthyDeviceFinishesTheInstall() throws InterruptedException {
        // This test sets the antenna as tunable and expects a Finish button.
        // stepsFollowTheDeviceState leaves it unset and gets Adjust.
        MapState.getInstance().setAntennaTunable(true);
        // the scanned code, kept as unfinished until Finish
        MapState.getInstance().setQrCode("U3NK00012345");
        // Both links are up, the state is 200, and the serving cell 1234 matches the expected
        // cell, which together yield the successful-tests summary.
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:200 - Ready",
                "device.udid:U3NK00012345", "cell.Id:1234", "LTTHC.cellId:1234");
        start(true);
        awaitSummary(R.string.successful_tests);

        assertEquals(R.drawable.icn_ok, step(R.id.frame1));
        assertEquals(R.drawable.icn_ok, step(R.id.frame2));
        assertEquals(R.drawable.icn_ok, step(R.id.frame3));
        // The shown serial is the udid without its first two characters: U3NK00012345 becomes
        // NK00012345.
        assertEquals("NK00012345", ((TextView) activity.findViewById(R.id.outdoorModemSerialValue)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.google_play_badge).getVisibility());
        assertEquals(View.VISIBLE, actionButton().getVisibility());
        assertEquals(app.getString(R.string.finish), actionButton().getText().toString());

        activity.findViewById(R.id.google_play_badge).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Tapping the badge starts an ACTION_VIEW intent whose data uses the market scheme.
        assertEquals("market", market.getData().getScheme());

        // Finish starts Welcome with EXIT true, marks the install done and clears the unfinished
        // code set from MapState above.
        actionButton().performClick();
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("EXIT", false));
        assertTrue(ControllerApi.getInstance(app).isInstallDone());
        assertNull(ControllerApi.getInstance(app).getUnfinishedQrCode());
    }

    @Test
    public void stepsFollowTheDeviceState() throws InterruptedException {
        // Not registered (321) passes the link steps, marks the third step with an error icon and
        // hides the action button.
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:321 - Not registered");
        start(true);
        awaitSummary(R.string.odu_not_ready_not_registered);
        assertEquals(R.drawable.icn_ok, step(R.id.frame1));
        assertEquals(R.drawable.icn_ok, step(R.id.frame2));
        assertEquals(R.drawable.icn_err, step(R.id.frame3));
        assertEquals(View.INVISIBLE, actionButton().getVisibility());

        // While the state is 116, the third icon is hidden, so step returns 0.
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:116");
        awaitSummary(R.string.antenna_state_waiting_lte_to_assigned_cell);
        assertEquals(0, step(R.id.frame3));

        // State 200 with serving cell 999 instead of the expected 1234 gives the wrong-cell
        // summary and a warning icon.
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:200", "cell.Id:999",
                "LTTHC.cellId:1234");
        awaitSummary(R.string.successful_tests_wrong_cell);
        assertEquals(R.drawable.icn_warn, step(R.id.frame3));

        // Without the compass the button leads to Adjust
        assertEquals(app.getString(R.string.adjust), actionButton().getText().toString());
        actionButton().performClick();
        assertEquals(AdjustActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Menu item 1000 opens SystemStateActivity and 900 opens AdjustActivity.
        shadowOf(activity).clickMenuItem(1000);
        assertEquals(SystemStateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(900);
        assertEquals(AdjustActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutWifiAskForIt() throws InterruptedException {
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:200");
        start(false);
        // Without Wi-Fi, the dialog is already showing when setup returns, and the summary then
        // settles on the no-Wi-Fi error.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.show_wifi_msg_nokia_idu),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        awaitSummary(R.string.err_state_no_wifi_nokia_idu);

        // Still no Wi-Fi: OK asks again
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // idle runs the work posted by the click, which shows a new dialog instance rather than
        // reusing the old one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }
}
