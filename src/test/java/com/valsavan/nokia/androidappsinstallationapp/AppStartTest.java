/*
 * Starts the launcher activity, advances the main looper by one second so the splash hands over,
 * and builds the activity the splash started. It then gathers the visible texts of that screen and
 * of any dialog still showing, prints them, and asserts that the screen is Welcome with its
 * welcome message.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, run by: mvn -B test -Dtest=AppStartTest
 * Launches the app as Android does, with Robolectric as the host: the application from the
 * manifest, then the LAUNCHER intent (SplashActivity), past the one-second splash, with the modem
 * (device-library stand-in) and the controller stand-in in place. Prints the screen reached and its
 * visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesWelcome() throws Exception {
        // Each line of stubs/xdu/device.txt becomes one device entry. TestEnv.controller() runs
        // before the app starts, so the controller is reachable from the first screen on.
        TestEnv.device(Files.readAllLines(Paths.get("stubs/xdu/device.txt")).toArray(new String[0]));
        TestEnv.controller();
        Application app = RuntimeEnvironment.getApplication();
        // The person has allowed location and camera in the system's request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);

        // The package manager resolves the launch intent to the manifest's LAUNCHER activity;
        // start builds whichever class it names.
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // idleFor advances the looper's clock by one second and runs the delayed work due in that
        // time, which is when the splash starts the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity returns null if the splash started nothing, and start would then
        // fail with a NullPointerException on getComponent.
        Activity screen = start(shadowOf(splash).getNextStartedActivity());

        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        // Only a dialog that is still showing is added; a dismissed latest dialog, or none, adds
        // no texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        texts.forEach(text -> System.out.println("  " + text));

        assertEquals(WelcomeActivity.class, screen.getClass());
        assertTrue(texts.contains(app.getString(R.string.welcome_message)));
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is taken from the intent's component name. asSubclass throws if it is not an
        // Activity, and setup() takes the activity through its lifecycle up to resumed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collect(View view, List<String> texts) {
        // The walk is depth-first in layout order and keeps only shown, non-empty TextViews.
        // Buttons are TextViews, so their labels are collected as well.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
