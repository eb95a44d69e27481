/*
 * Sets up process-wide services when the app starts: crash reporting tagged with device context,
 * the leak detector, the secured preference store and a chained uncaught-exception handler. The
 * handler and recoverFromCrash share one boolean flag in the private preferences named by
 * getPrefsName. A crash writes the flag before the throwable is passed on. The next onCreate reads
 * the flag, clears it and restarts the user at the splash screen in a fresh task.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;
import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

import devliving.online.securedpreferencestore.DefaultRecoveryHandler;
import devliving.online.securedpreferencestore.SecuredPreferenceStore;
import io.fabric.sdk.android.Fabric;

import java.security.KeyStore;
import java.util.List;

public class MyFastmileApp extends Application {

    /**
     * Keys for storing app state to shared preferences
     */
    private static final String KEY_APP_CRASHED = "KEY_APP_CRASHED";

    private Context appContext = this;

    @Override
    public void onCreate() {
        super.onCreate();

        setupCrashReporting();

        initLibrary();

        initSecurePreferences();

        // Captured before the replacement is installed, so CrashHandler can hand the throwable on
        // to whatever handled crashes before.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(oldHandler));

        // Runs after Crashlytics is registered, because recovery logs to it.
        recoverFromCrash();
    }

    private void setupCrashReporting() {
        // Register the Crashlytics kit
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("BUILD_TYPE", !"release".equals("") ? "release" : "N/A");
        Crashlytics.setString("FLAVOR", !"production".equals("") ? "production" : "N/A");
        Crashlytics.setBool("IS_TESTING_HARNESS", ActivityManager.isRunningInTestHarness());
        Crashlytics.setBool("IS_USER_MONKEY", ActivityManager.isUserAMonkey());
        // An empty country code is reported as N/A below, the same as a missing one.
        String locale = getResources().getConfiguration().locale.getCountry();
        Crashlytics.setString("LOCALE", (locale == null || locale.equals("")) ? "N/A" : locale);
        String simCountry = null;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The SIM country can be absent or empty, for example with no SIM inserted, and either
            // case is recorded as N/A.
            simCountry = telephonyManager.getSimCountryIso();
        }
        Crashlytics.setString("SIM_COUNTRY", (simCountry == null || simCountry.equals("")) ? "N/A" : simCountry);
    }

    private void recoverFromCrash() {
        // Defaults to false, so a first launch or a run whose previous process ended without a
        // crash skips recovery.
        boolean appCrashed = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).getBoolean(KEY_APP_CRASHED, false);
        if (appCrashed) {
            AppLog.error("MyFastmileApp", "Application recovering from crash");
            Crashlytics.log("Application just recovered from crash");
            // The flag is removed before the restart so the next launch does not recover again.
            getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit().remove(KEY_APP_CRASHED).apply();
            Intent mStartActivity = new Intent(appContext, SplashActivity.class);
            // NEW_TASK is needed because the activity is started from the Application context, and
            // CLEAR_TASK drops any existing task so the flow begins again at the splash screen.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
        }
    }

    /**
     * Installs the leak detector unless this is its analyser process.
     */
    private void initLibrary() {
        // The leak analyser runs in its own process of this app, which also creates an
        // Application, so installation is skipped there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // Do nothing
        } else {
            LeakCanary.install(this);
        }
    }

    private void initSecurePreferences() {
        // Any failure is logged and swallowed, so startup continues without the secured store.
        try {
            // Initialize the secured preference store
            SecuredPreferenceStore.init(getApplicationContext(), new SecurePreferenceStore());
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            AppLog.error("LTTH-I", "Failed to init Secured Preference Store");
        }
    }

    /**
     * The crash flag is both written and read under this name.
     */
    public String getPrefsName() {
        return "FastMileInstallationAppPrefs";
    }

    private class CrashHandler implements Thread.UncaughtExceptionHandler {

        Thread.UncaughtExceptionHandler defaultHandler;

        private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Uses commit, which writes synchronously, because the default handler may end the
            // process right after and an asynchronous apply could be lost.
            getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE).edit().putBoolean(KEY_APP_CRASHED, true).commit();

            Crashlytics.log("App crashed");
            Crashlytics.logException(throwable);

            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Reports recovery of the secured preference store to Crashlytics.
     */
    public class SecurePreferenceStore extends DefaultRecoveryHandler {
        @Override
        protected boolean recover(Exception e, KeyStore keyStore, List<String> badKeys, SharedPreferences prefs) {
            Crashlytics.log("Error in secure preference store. Recovery handler called with exception: " + e.toString());
            Crashlytics.logException(e);
            return super.recover(e, keyStore, badKeys, prefs);
        }
    }
}
