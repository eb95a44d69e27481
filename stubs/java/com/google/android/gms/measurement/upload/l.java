package com.google.android.gms.measurement.upload;

import android.os.Bundle;

/**
 * Stand-in for the measurement service settings, read from the bundle the connector builds.
 */
public class l {
    final boolean dataCollectionDefaultEnabled;

    private l(boolean dataCollectionDefaultEnabled) {
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public static l a(Bundle bundle) {
        return new l(bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
}
