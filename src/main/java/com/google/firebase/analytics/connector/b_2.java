package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.q;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.upload.av;
import com.google.android.gms.measurement.upload.l;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {
    private static volatile a_2 b;
    private final AppMeasurement c;
    final Map<String, Object> a;

    private b_2(AppMeasurement appMeasurement) {
        q.a(appMeasurement);
        this.c = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    /**
     * Lazy singleton with double-checked locking: b is volatile, so other threads see it fully
     * built. After the first call, the arguments are only null-checked and otherwise ignored.
     */
    public static a_2 a(FirebaseApp firebaseApp, Context context, d eventRegistrar) {
        q.a(firebaseApp);
        q.a(context);
        q.a(eventRegistrar);
        q.a(context.getApplicationContext());
        if (b == null) {
            synchronized (b_2.class) {
                if (b == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.d()) {
                        // The handler takes the same lock, so a handler fired on another thread
                        // during setup waits until b is assigned.
                        eventRegistrar.a(com.google.firebase.a_2.class, Runnable::run, event -> {
                            boolean enabled = ((com.google.firebase.a_2) event.b()).a;
                            synchronized (b_2.class) {
                                ((b_2) b).c.a(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    b_2 connector = new b_2(av.a(context, l.a(bundle)).i());
                    b = connector;
                }
            }
        }
        return b;
    }
}
