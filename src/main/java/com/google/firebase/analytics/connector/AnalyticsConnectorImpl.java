/*
 * Keeps one process-wide AnalyticsConnector that wraps an AppMeasurement, which MeasurementService
 * creates from a settings Bundle. For the default app, the bundle records the app's
 * data-collection default, and a subscription to DataCollectionDefaultChange turns measurement on
 * or off on the wrapped AppMeasurement whenever that default changes. Other apps get an empty
 * bundle and no subscription.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.upload.MeasurementService;
import com.google.android.gms.measurement.upload.MeasurementSettings;
import com.google.firebase.FirebaseApp;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    private static volatile AnalyticsConnector instance;
    private final AppMeasurement appMeasurement;
    final Map<String, Object> a;

    /**
     * Only getInstance calls this; a null AppMeasurement is rejected.
     */
    private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    /**
     * Lazy singleton with double-checked locking: instance is volatile, so other threads see it
     * fully built. After the first call, the arguments are only null-checked and otherwise ignored.
     */
    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber eventRegistrar) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventRegistrar);
        // The application context must also be non-null, even though the original context is what
        // gets passed on.
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // The capacity is 1 because at most one key is ever put.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        // The handler takes the same lock, so a handler fired on another thread
                        // during setup waits until instance is assigned.
                        eventRegistrar.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            // The payload is read before taking the lock; only the call on the
                            // instance is serialized.
                            boolean enabled = event.getPayload().enabled;
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) instance).appMeasurement.setMeasurementEnabled(enabled);
                            }
                        });
                        // Whatever the app reports at this moment becomes the starting setting;
                        // later changes arrive through the handler above.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    // The instance is assigned last, after the subscription, while the lock is
                    // still held.
                    instance = new AnalyticsConnectorImpl(
                            MeasurementService.create(context, MeasurementSettings.fromBundle(bundle)).getAppMeasurement());
                }
            }
        }
        return instance;
    }
}
