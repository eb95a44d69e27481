/*
 * Robolectric tests for the application class's start-up. It logs crash-report keys under the
 * Crashlytics tag, creates the shared SecuredPreferenceStore and installs its CrashHandler as the
 * default uncaught-exception handler. After a crash it records a flag, and the next start clears
 * it and restarts at SplashActivity. Robolectric creates the application before each test, so the
 * first test inspects what that onCreate already did, and the second calls onCreate itself.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFastmileAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> reported() {
        // The log messages under this tag are the KEY=VALUE lines the app reported at start.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void startRegistersCrashReportingStoreAndHandler() throws Exception {
        assertTrue(app instanceof MyFastmileApp);
        List<String> reported = reported();
        // Passing the whole list as the failure message shows every reported line when the key is
        // missing.
        assertTrue(reported.toString(), reported.contains("BUILD_TYPE=release"));
        assertTrue(reported.contains("LOCALE=US"));
        assertTrue(reported.contains("SIM_COUNTRY=N/A"));
        assertNotNull(devliving.online.securedpreferencestore.SecuredPreferenceStore.getSharedInstance());
        assertEquals(MyFastmileApp.class.getName() + "$CrashHandler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        // No crash flag: the start goes on to the launcher activity
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void crashSetsFlagAndNextStartRestartsAtSplash() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // The recorder is installed before onCreate, so the handler onCreate installs can be
        // checked for passing crashes on to the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        app.onCreate();

        RuntimeException crash = new RuntimeException("boom");
        // An exception thrown on a new thread reaches the default uncaught-exception handler. join
        // waits until that handler has run.
        Thread crashing = new Thread(() -> {
            throw crash;
        });
        crashing.start();
        crashing.join();
        // The preference file name comes from getPrefsName, so the test reads the same file the
        // handler wrote.
        SharedPreferences prefs = app.getSharedPreferences(((MyFastmileApp) app).getPrefsName(), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("KEY_APP_CRASHED", false));
        // Exactly one call with the very same throwable shows the crash was passed on once and
        // unchanged.
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));

        // The second start sees the flag, removes it and launches the splash screen in a cleared
        // task.
        app.onCreate();
        assertFalse(prefs.contains("KEY_APP_CRASHED"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
