package com.google.android.gms.measurement.upload;

import android.os.Bundle;

/**
 * Stand-in for the measurement service settings, read from the bundle the connector builds.
 */
public class MeasurementSettings {
    final boolean dataCollectionDefaultEnabled;

    private MeasurementSettings(boolean dataCollectionDefaultEnabled) {
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public static MeasurementSettings fromBundle(Bundle bundle) {
        return new MeasurementSettings(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
}
