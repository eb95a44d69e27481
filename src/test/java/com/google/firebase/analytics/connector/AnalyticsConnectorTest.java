package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.c;
import com.google.firebase.a.d;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** The runtime's event bus (components.o), drained, as the runtime hands it to the connector. */
    private Object bus;

    @Before
    public void setUp() throws Exception {
        Field instance = b_2.class.getDeclaredField("b");
        instance.setAccessible(true);
        instance.set(null, null);
        Constructor<?> make = Class.forName("com.google.firebase.components.o").getDeclaredConstructor(Executor.class);
        make.setAccessible(true);
        bus = make.newInstance((Executor) Runnable::run);
        Method drain = bus.getClass().getDeclaredMethod("a");
        drain.setAccessible(true);
        drain.invoke(bus);
    }

    private static AppMeasurement measurement(a_2 connector) throws Exception {
        Field field = b_2.class.getDeclaredField("c");
        field.setAccessible(true);
        return (AppMeasurement) field.get(connector);
    }

    private void publish(boolean enabled) {
        ((c) bus).a(new com.google.firebase.a.a_2<>(com.google.firebase.a_2.class, new com.google.firebase.a_2(enabled)));
    }

    @Test
    public void defaultAppConnectorFollowsDataCollectionChanges() throws Exception {
        a_2 connector = b_2.a(new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, false), context, (d) bus);
        assertSame(connector, b_2.a(new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true), context, (d) bus));
        assertFalse(measurement(connector).isCollectionEnabled());

        publish(true);
        assertTrue(measurement(connector).isCollectionEnabled());
        publish(false);
        assertFalse(measurement(connector).isCollectionEnabled());
    }

    @Test
    public void otherAppMakesNoSubscription() throws Exception {
        a_2 connector = b_2.a(new FirebaseApp("other", false), context, (d) bus);
        assertNotNull(connector);
        // Not the default app: the settings carry no default, so collection stays on, and a
        // change on the bus reaches nothing
        publish(false);
        assertTrue(measurement(connector).isCollectionEnabled());
    }

    @Test
    public void nullArgumentsAreRejected() {
        FirebaseApp app = new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true);
        assertThrows(NullPointerException.class, () -> b_2.a(null, context, (d) bus));
        assertThrows(NullPointerException.class, () -> b_2.a(app, null, (d) bus));
        assertThrows(NullPointerException.class, () -> b_2.a(app, context, null));
    }
}
