/*
 * Checks that the analytics connector is created once and then reused, that for the default app
 * its measurement's collection flag follows DataCollectionDefaultChange events on the event bus,
 * that other apps get no such link, and that null arguments throw. setUp clears the cached
 * connector and builds a fresh EventBus before each test. The connector receives that bus as its
 * Subscriber, and publish sends events into the same bus. The measurement helper reads the
 * connector's private AppMeasurement so each assertion sees the state the events left.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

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
    /** The runtime's event bus (components.EventBus), drained, as the runtime hands it to the connector. */
    private Object bus;

    @Before
    public void setUp() throws Exception {
        // The static instance is cleared first; otherwise getInstance would hand back the
        // connector built by an earlier test, with that test's bus and flag.
        Field instance = AnalyticsConnectorImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // EventBus is built by reflection because its constructor is not reachable from this
        // package. Runnable::run delivers each event on the publishing thread, so an assertion
        // right after publish already sees its effect.
        Constructor<?> make = Class.forName("com.google.firebase.components.EventBus")
                .getDeclaredConstructor(Executor.class);
        make.setAccessible(true);
        bus = make.newInstance((Executor) Runnable::run);
        // Until enablePublishingAndFlushPending runs, the bus queues events (see EventBusTest),
        // and publish would change nothing here.
        Method drain = bus.getClass().getDeclaredMethod("enablePublishingAndFlushPending");
        drain.setAccessible(true);
        drain.invoke(bus);
    }

    /**
     * Reads the private appMeasurement field so the test can check the collection flag the
     * connector set.
     */
    private static AppMeasurement measurement(AnalyticsConnector connector) throws Exception {
        Field field = AnalyticsConnectorImpl.class.getDeclaredField("appMeasurement");
        field.setAccessible(true);
        return (AppMeasurement) field.get(connector);
    }

    private void publish(boolean enabled) {
        ((Publisher) bus).publish(new Event<>(DataCollectionDefaultChange.class,
                new DataCollectionDefaultChange(enabled)));
    }

    @Test
    public void defaultAppConnectorFollowsDataCollectionChanges() throws Exception {
        // The first call, with collection off by default, creates the connector.
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(
                new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, false), context, (Subscriber) bus);
        // The second call, with collection on, returns the same object and does not re-apply its
        // flag, which is why collection is still off on the next line.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(
                new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true), context, (Subscriber) bus));
        assertFalse(measurement(connector).isCollectionEnabled());

        // Each published change is applied at once, in both directions: true turns collection on,
        // false turns it off again.
        publish(true);
        assertTrue(measurement(connector).isCollectionEnabled());
        publish(false);
        assertFalse(measurement(connector).isCollectionEnabled());
    }

    @Test
    public void otherAppMakesNoSubscription() throws Exception {
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(
                new FirebaseApp("other", false), context, (Subscriber) bus);
        assertNotNull(connector);
        // Not the default app: the settings carry no default, so collection stays on, and a
        // change on the bus reaches nothing
        publish(false);
        assertTrue(measurement(connector).isCollectionEnabled());
    }

    @Test
    public void nullArgumentsAreRejected() {
        FirebaseApp app = new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, true);
        Subscriber subscriber = (Subscriber) bus;
        // Each of the three arguments is checked on its own, so each call passes exactly one null.
        assertThrows(NullPointerException.class, () -> AnalyticsConnectorImpl.getInstance(null, context, subscriber));
        assertThrows(NullPointerException.class, () -> AnalyticsConnectorImpl.getInstance(app, null, subscriber));
        assertThrows(NullPointerException.class, () -> AnalyticsConnectorImpl.getInstance(app, context, null));
    }
}
