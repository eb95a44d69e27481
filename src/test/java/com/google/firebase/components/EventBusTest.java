/*
 * Exercises EventBus directly. Events published before enablePublishingAndFlushPending are queued
 * and then delivered in publish order. Delivery goes only to subscribers of the event's type. A
 * subscriber given its own executor runs there and not on the bus's default executor. Adding a
 * subscriber from inside a handler does not break the delivery in progress, and null arguments
 * throw.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final List<Object> received = new ArrayList<>();

    @Test
    public void eventsBeforeDrainAreHeldThenDeliveredByType() {
        // The default executor is Runnable::run, so delivery is synchronous and received can be
        // checked right after each publish.
        EventBus bus = new EventBus(Runnable::run);
        bus.subscribe(String.class, event -> received.add(event.getPayload()));

        bus.publish(new Event<>(String.class, "early"));
        // No one subscribes to Integer, so this event is dropped: after the flush only "early"
        // arrives, followed later by "late".
        bus.publish(new Event<>(Integer.class, 1));
        assertTrue(received.isEmpty());

        bus.enablePublishingAndFlushPending();
        bus.publish(new Event<>(String.class, "late"));
        assertEquals(Arrays.asList("early", "late"), received);
    }

    @Test
    public void subscriberRunsOnItsOwnExecutor() {
        List<Runnable> pending = new ArrayList<>();
        Executor own = pending::add;
        // The default executor fails the test if it is used, which proves that a subscriber
        // registered with its own executor never falls back to it.
        EventBus bus = new EventBus(runnable -> {
            throw new AssertionError("default executor used");
        });
        bus.subscribe(String.class, own, event -> received.add(event.getPayload()));
        bus.enablePublishingAndFlushPending();

        bus.publish(new Event<>(String.class, "x"));
        // publish only queued a runnable on the subscriber's executor, so the payload arrives only
        // when that runnable runs below.
        assertTrue(received.isEmpty());
        pending.forEach(Runnable::run);
        assertEquals(Arrays.asList("x"), received);
    }

    @Test
    public void subscriberAddedDuringDeliveryDoesNotBreakIt() {
        EventBus bus = new EventBus(Runnable::run);
        bus.enablePublishingAndFlushPending();
        bus.subscribe(String.class, event -> {
            received.add("first:" + event.getPayload());
            // Every call of the first handler adds another subscriber. containsAll is used rather
            // than equals because the exact count of "added:" entries, and whether a subscriber
            // added during "2" also gets "2", is left open. The only requirement is that the one
            // added during "1" receives "2".
            bus.subscribe(String.class, later -> received.add("added:" + later.getPayload()));
        });

        bus.publish(new Event<>(String.class, "1"));
        bus.publish(new Event<>(String.class, "2"));
        assertTrue(received.containsAll(Arrays.asList("first:1", "first:2", "added:2")));
    }

    @Test
    public void nullArgumentsAreRejected() {
        EventBus bus = new EventBus(Runnable::run);
        assertThrows(NullPointerException.class, () -> bus.publish((Event<?>) null));
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, null));
        assertThrows(NullPointerException.class, () -> bus.subscribe(String.class, null, event -> { }));
        assertThrows(NullPointerException.class, () -> bus.subscribe(null, Runnable::run, event -> { }));
    }
}
