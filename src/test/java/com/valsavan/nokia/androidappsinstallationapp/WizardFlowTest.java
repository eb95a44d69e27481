/*
 * Walks the installation wizard screen by screen, giving each screen the intent its predecessor
 * sent. step() builds the screen, clicks the button inside the given include, captures the started
 * intent and checks that Up finishes the screen. The returned intent seeds the next step. MapState
 * is reset before each test, so a flag set in one test, such as the non-Nokia ODU flag, does not
 * carry into another.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the wall and the pole flow screen by screen, each screen started with the intent the one
 * before it sent. The tilt step (TiltOutdoorModemCommonActivity) and its registration belong to
 * the map tests; here the screen it starts on success follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardFlowTest {

    @Before
    public void resetState() {
        MapState.getInstance().reset();
    }

    /**
     * Starts the screen named by intent, checks that Up closes it like Back, clicks the button of
     * the include buttonId and returns the intent that the click sent.
     */
    @SuppressWarnings("unchecked")
    private static Intent step(Intent intent, int buttonId) throws ClassNotFoundException {
        // The screen class comes from the intent's component, so each step starts whatever the
        // previous screen chose; this unchecked cast is what the suppression covers.
        Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(buttonId).findViewById(R.id.button).performClick();
        // Read before Up is clicked, so the returned intent is the one the button sent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        return next;
    }

    private static Intent start(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void wallFlow() throws Exception {
        Intent intent = step(start(CheckMountActivity.class), R.id.button_check_mount_wall);
        assertScreen(StandOutsideActivity.class, intent);
        intent = step(intent, R.id.button_stand_outside);
        assertScreen(TiltOutdoorModemCommonActivity.class, intent);
        // The default true makes the check fail when the extra is missing, so the wall flow must
        // send poleFlow explicitly as false.
        assertFalse(intent.getExtras().getBoolean("poleFlow", true));

        // registered, wall flow
        intent = step(start(InstallMountActivity.class), R.id.button_install_mount);
        // InstallMountActivity is where the tilt step goes after a first registration, so the
        // chain picks up from there.
        assertScreen(TiltOutdoorModemActivity.class, intent);
        intent = step(intent, R.id.button_tilt_outdoor_modem_wall);
        assertScreen(LockODUActivityWall.class, intent);
        intent = step(intent, R.id.button_lock_odu_wall);
        assertScreen(PlugInHomeRouterActivity.class, intent);
        intent = step(intent, R.id.button_plug_in_home_router);
        assertScreen(CheckODUActivity.class, intent);
        assertScreen(FinalTestsActivity.class, step(intent, R.id.button_check_odu));
    }

    @Test
    public void poleFlow() throws Exception {
        Intent intent = step(start(CheckMountActivity.class), R.id.button_check_mount_pole);
        assertScreen(AttachODUToPoleActivity.class, intent);
        intent = step(intent, R.id.button_attach_odu_to_pole);
        assertScreen(TiltOutdoorModemCommonActivity.class, intent);
        // The default false makes the check fail when the extra is missing, so the pole flow must
        // send poleFlow as true.
        assertTrue(intent.getExtras().getBoolean("poleFlow", false));

        // registered, pole flow
        intent = step(start(LockODUActivityPole.class), R.id.button_lock_odu_pole);
        // The pole flow resumes at LockODUActivityPole and skips the mount and tilt screens of the
        // wall flow.
        assertScreen(PlugInHomeRouterActivity.class, intent);
        intent = step(intent, R.id.button_plug_in_home_router);
        assertScreen(CheckODUActivity.class, intent);
        assertScreen(FinalTestsActivity.class, step(intent, R.id.button_check_odu));
    }

    @Test
    public void registeredWithOtherMakersOduGoesOnToFinalTests() throws Exception {
        // the tilt step opens these two when the QR code marked the ODU as non-Nokia
        MapState.getInstance().setNonNokiaOdu(true);
        // With the non-Nokia ODU flag set, InstallIduActivity and ConnectCableActivity both lead
        // to PlugInHomeRouterActivity, which then goes straight to FinalTestsActivity without
        // CheckODUActivity.
        Intent intent = step(start(InstallIduActivity.class), R.id.button_install_idu);
        assertScreen(PlugInHomeRouterActivity.class, intent);
        intent = step(start(ConnectCableActivity.class), R.id.button_connect_cable);
        assertScreen(PlugInHomeRouterActivity.class, intent);
        assertScreen(FinalTestsActivity.class, step(intent, R.id.button_plug_in_home_router));
    }
}
