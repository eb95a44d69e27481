package com.google.android.gms.measurement.upload;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

/**
 * Stand-in for the measurement service: a(..) makes it for the given settings, and i() gives its
 * AppMeasurement, with collection enabled as the settings say.
 */
public class av {
    private final AppMeasurement appMeasurement;

    private av(l settings) {
        this.appMeasurement = new AppMeasurement(settings.dataCollectionDefaultEnabled);
    }

    public static av a(Context context, l settings) {
        return new av(settings);
    }

    public AppMeasurement i() {
        return appMeasurement;
    }
}
