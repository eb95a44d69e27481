/*
 * Splash screen that clears the old log. After a one-second delay it opens WelcomeActivity and
 * finishes itself. The delay is posted on resume and removed on pause, so leaving early cancels
 * navigation and coming back starts a full second again.
 */
package com.valsavan.nokia.androidappsinstallationapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.valsavan.nokia.androidappsinstallationapp.util.AppLog;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler();
    private NavigateRunnable navigateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Flush old log
        AppLog.flush();
        navigateTask = new NavigateRunnable(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wait 1000ms to callback to navigate
        this.handler.postDelayed(navigateTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove navigation callbacks
        handler.removeCallbacks(navigateTask);
    }

    /**
     * Static and holding only a weak reference, so the pending callback does not keep a destroyed
     * activity alive. If the activity has been collected, run does nothing.
     */
    public static class NavigateRunnable implements Runnable {

        private final WeakReference<Activity> activityRef;

        NavigateRunnable(Activity activity){
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            Activity activity = this.activityRef.get();
            if (activity != null) {
                activity.startActivity(new Intent(activity, WelcomeActivity.class));
                // Finishing removes the splash from the back stack, so back from the welcome
                // screen does not return here.
                activity.finish();
            }
        }
    }
}
