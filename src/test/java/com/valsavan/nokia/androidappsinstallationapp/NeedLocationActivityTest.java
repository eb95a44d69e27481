/*
 * Robolectric tests for the screen shown before location finding. Continue resets MapState and
 * opens FindYourLocationActivity. When offline, the screen shows a dialog: its neutral button
 * shows a new dialog, and its positive button opens the system settings.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NeedLocationActivityTest {

    @Test
    public void continueResetsStateAndOpensFindYourLocation() {
        // A flag is set first so that the reset done by Continue becomes visible.
        MapState.getInstance().setHasImsi(true);
        NeedLocationActivity activity = Robolectric.buildActivity(NeedLocationActivity.class).setup().get();

        activity.findViewById(R.id.button_need_location).findViewById(R.id.button).performClick();

        // The reset cleared hasImsi, so Continue starts the flow from empty state.
        assertFalse(MapState.getInstance().hasImsi());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindYourLocationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineShowsDialogRetryRepeatsItSettingsOpensSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the build because the screen checks connectivity while it
        // is being created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NeedLocationActivity activity = Robolectric.buildActivity(NeedLocationActivity.class).setup().get();

        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(activity.getString(R.string.need_location_connect_to_internet),
                ((TextView) first.findViewById(android.R.id.message)).getText().toString());

        // The neutral button dismisses the dialog and checks again. Still offline, a second dialog
        // opens; the idle runs whatever the click posted.
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // The positive button closes the dialog and starts the general settings screen.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
