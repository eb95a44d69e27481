/*
 * Pins SplashActivity's timing by driving Robolectric's paused main looper. After resume, the
 * screen must hand off to WelcomeActivity and finish itself after exactly one second. A pause
 * before that second must cancel the handoff. Time moves only through idleFor, so each test sets
 * the clock to the millisecond.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensWelcomeOneSecondAfterResume() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();

        // 999 ms is the last moment before the deadline, so nothing may have started yet; a delay
        // that is off by one shows up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // One more millisecond reaches exactly 1000 ms, where the start of WelcomeActivity and the
        // finish must both have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pauseBeforeTheSecondCancelsIt() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pausing at 500 ms and then idling two full seconds shows that the pending start was
        // removed, not just delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
    }
}
