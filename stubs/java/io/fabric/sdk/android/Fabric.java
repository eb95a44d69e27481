package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the crash-reporting kit registration (an outside service not served here): with(..)
 * registers the given kits for the application and only notes that in the Android log.
 */
public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            Log.i("Crashlytics", "Registered " + kit.getClass().getSimpleName() + " for "
                    + context.getApplicationContext().getPackageName());
        }
    }
}
