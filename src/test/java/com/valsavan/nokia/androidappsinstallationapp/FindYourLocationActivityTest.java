/*
 * Robolectric tests for the location-finding screen: a GPS fix is stored in MapState, centres the
 * map and enables the button that opens FindQRCodeActivity. The hint and dialogs follow GPS and
 * network state, and the camera zoom is snapped into range. It borrows phone, locations and
 * deliver from FindNearestTowerActivityTest, and its fix helper is shared back with that class.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FindYourLocationActivityTest {

    private LocationManager locationManager;

    @Before
    public void setUp() {
        // phone() grants location and enables GPS; the hint test switches GPS off again before
        // building its screen.
        FindNearestTowerActivityTest.phone();
        locationManager = FindNearestTowerActivityTest.locations();
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The wall-clock time and the elapsed-realtime time are both set to now, so the fix looks
        // like a fresh GPS reading rather than one with no timestamp.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static GoogleMap mapOf(FindYourLocationActivity activity) {
        // A lambda may only capture effectively final locals, so a one-element array carries the
        // map out of the callback. The idle runs getMapAsync's callback; if it never ran, the
        // method returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void fixIsStoredAndEnablesButtonThenCachedFixOnReconnect() {
        // The controller is kept so that the same activity can be paused and resumed later.
        ActivityController<FindYourLocationActivity> screen = Robolectric.buildActivity(FindYourLocationActivity.class).setup();
        FindYourLocationActivity activity = screen.get();
        Button button = activity.findViewById(R.id.button_find_location).findViewById(R.id.button);
        assertEquals(activity.getString(R.string.find_your_location_message),
                ((TextView) activity.findViewById(R.id.hint_find_location).findViewById(R.id.hint_text)).getText().toString());
        // No fix has arrived yet, so the button starts disabled.
        assertFalse(button.isEnabled());

        FindNearestTowerActivityTest.deliver(fix(60.2, 25.0));
        assertEquals(60.2, MapState.getInstance().getLocation().latitude, 1e-9);
        // The camera moved to the fix's longitude, so the screen centred the map on it.
        assertEquals(25.0, mapOf(activity).getCameraPosition().target.longitude, 1e-9);
        assertTrue(button.isEnabled());

        button.performClick();
        assertEquals(FindQRCodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // back on this screen the client connects again and the last known fix enables the button
        screen.pause().resume();
        // The idle lets the last known fix arrive through the main looper and enable the button.
        ShadowLooper.idleMainLooper();
        assertTrue(button.isEnabled());
    }

    @Test
    public void hintAndDialogsFollowGpsAndNetwork() {
        // GPS is switched off before the build, because the screen checks it while it is being
        // created.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        FindYourLocationActivity activity = Robolectric.buildActivity(FindYourLocationActivity.class).setup().get();
        TextView hint = activity.findViewById(R.id.hint_find_location).findViewById(R.id.hint_text);
        assertEquals(activity.getString(R.string.find_your_location_enable_location_services), hint.getText().toString());
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.gps_not_enabled_alert_message),
                ((TextView) gps.findViewById(android.R.id.message)).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Confirming the GPS dialog makes the screen check the network next. Being offline, it
        // changes the hint and opens the connect-to-network dialog.
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.need_location_connect_to_internet), hint.getText().toString());
        AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(network.isShowing());
        assertEquals(activity.getString(R.string.connect_to_cellular_network),
                ((TextView) network.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void zoomOutside14To20SnapsTo18() {
        FindYourLocationActivity activity = Robolectric.buildActivity(FindYourLocationActivity.class).setup().get();
        GoogleMap map = mapOf(activity);

        // Zoom 15 lies inside 14 to 20, so the fix moves the camera without changing the zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
        FindNearestTowerActivityTest.deliver(fix(60.1, 24.9));
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 21));
        // Idling for two seconds lets the animation to zoom 21 finish, so the next fix sees an
        // out-of-range zoom and sets 18.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        FindNearestTowerActivityTest.deliver(fix(60.2, 24.9));
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
    }
}
