package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Class<?>> types = new ArrayList<>();
    private Executor executor;
    private com.google.firebase.a.b_2<Object> handler;

    /** Records each subscription, as the runtime's event bus would hold it. */
    private final d registrar = new d() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> void a(Class<T> type, Executor ex, com.google.firebase.a.b_2<? super T> subscriber) {
            types.add(type);
            executor = ex;
            handler = (com.google.firebase.a.b_2<Object>) subscriber;
        }

        @Override
        public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> subscriber) {
            a(type, Runnable::run, subscriber);
        }
    };

    @Before
    public void clearConnector() throws Exception {
        Field instance = b_2.class.getDeclaredField("b");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static AppMeasurement measurement(a_2 connector) throws Exception {
        Field field = b_2.class.getDeclaredField("c");
        field.setAccessible(true);
        return (AppMeasurement) field.get(connector);
    }

    private void publish(boolean enabled) {
        com.google.firebase.a.a_2<com.google.firebase.a_2> event =
                new com.google.firebase.a.a_2<>(com.google.firebase.a_2.class, new com.google.firebase.a_2(enabled));
        executor.execute(() -> handler.a((com.google.firebase.a.a_2) event));
    }

    @Test
    public void defaultAppConnectorFollowsDataCollectionChanges() throws Exception {
        a_2 connector = b_2.a(new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, false), context, registrar);
        assertSame(connector, b_2.a(new FirebaseApp("other", true), context, registrar));
        assertEquals(1, types.size());
        assertEquals(com.google.firebase.a_2.class, types.get(0));
        assertFalse(measurement(connector).isCollectionEnabled());

        publish(true);
        assertTrue(measurement(connector).isCollectionEnabled());
        publish(false);
        assertFalse(measurement(connector).isCollectionEnabled());
    }

    @Test
    public void otherAppMakesNoSubscription() throws Exception {
        assertNotNull(b_2.a(new FirebaseApp("other", false), context, registrar));
        assertTrue(types.isEmpty());
    }

    @Test
    public void nullArgumentsAreRejected() {
        FirebaseApp app = new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true);
        assertThrows(NullPointerException.class, () -> b_2.a(null, context, registrar));
        assertThrows(NullPointerException.class, () -> b_2.a(app, null, registrar));
        assertThrows(NullPointerException.class, () -> b_2.a(app, context, null));
    }
}
