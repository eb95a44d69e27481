package com.google.android.gms.measurement.upload;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

/**
 * Stand-in for the measurement service: create(..) makes a new one for the given settings, and
 * getAppMeasurement() gives its AppMeasurement, with collection enabled as the settings say.
 */
public class MeasurementService {
    private final AppMeasurement appMeasurement;

    private MeasurementService(MeasurementSettings settings) {
        this.appMeasurement = new AppMeasurement(settings.dataCollectionDefaultEnabled);
    }

    public static MeasurementService create(Context context, MeasurementSettings settings) {
        return new MeasurementService(settings);
    }

    public AppMeasurement getAppMeasurement() {
        return appMeasurement;
    }
}
