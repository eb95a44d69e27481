/*
 * Checks that WelcomeActivity's background polling of the device state through XduManager controls
 * the options item with id 1000 and ControllerApi's install-done flag. Both depend on whether
 * Wi-Fi is connected. startPolling waits for the polled cpeState to reach the expected value,
 * gives the UI time to refresh, then idles the main looper.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;

import com.valsavan.nokia.androidappsinstallationapp.xdu.XduManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WelcomePollingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the Welcome screen and waits for the poll's first refresh and its message. */
    private ActivityController<WelcomeActivity> startPolling(int cpeState) throws InterruptedException {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Waits up to about five seconds in 10 ms steps and ends early once the polled cpeState
        // matches; if it never matches, the loop just falls through and the assertions fail.
        for (int i = 0; i < 500 && XduManager.getInstance().getXduData().cpeState != cpeState; i++) {
            Thread.sleep(10);
        }
        // An extra 100 ms lets the refresh that follows the state change be posted before the
        // looper is drained.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void pollingShowsTheSystemStateItemForAHealthyDevice() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        TestEnv.device("link.idu:up", "link.odu:up", "system.stateSummary:200 - Ready",
                "device.udid:U3NK00012345");
        // With no active network, the same healthy device yields cpeState 3, the item stays hidden
        // and the install is not marked done.
        ActivityController<WelcomeActivity> noWifi = startPolling(3);
        assertFalse(shadowOf(noWifi.get()).getOptionsMenu().findItem(1000).isVisible());
        assertFalse(ControllerApi.getInstance(app).isInstallDone());
        noWifi.pause().stop().destroy();

        // A connected Wi-Fi network turns the same device state into cpeState 0, which shows the
        // item and marks the install done.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WelcomeActivity activity = startPolling(0).get();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(1000);
        assertTrue(item.isVisible());
        assertTrue(ControllerApi.getInstance(app).isInstallDone());

        // Set to false first, so the check below proves the menu click sets it from the UDID.
        MapState.getInstance().setAntennaTunable(false);
        shadowOf(activity).clickMenuItem(1000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinalTestsActivity.class.getName(), next.getComponent().getClassName());
        // U3...: a tunable unit
        assertTrue(MapState.getInstance().isAntennaTunable());
    }
}
