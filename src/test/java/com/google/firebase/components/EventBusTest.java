package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.a.a_2;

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
        o bus = new o(Runnable::run);
        bus.a(String.class, event -> received.add(event.b()));

        bus.a(new a_2<>(String.class, "early"));
        bus.a(new a_2<>(Integer.class, 1));
        assertTrue(received.isEmpty());

        bus.a();
        bus.a(new a_2<>(String.class, "late"));
        assertEquals(Arrays.asList("early", "late"), received);
    }

    @Test
    public void subscriberRunsOnItsOwnExecutor() {
        List<Runnable> pending = new ArrayList<>();
        Executor own = pending::add;
        o bus = new o(runnable -> {
            throw new AssertionError("default executor used");
        });
        bus.a(String.class, own, event -> received.add(event.b()));
        bus.a();

        bus.a(new a_2<>(String.class, "x"));
        assertTrue(received.isEmpty());
        pending.forEach(Runnable::run);
        assertEquals(Arrays.asList("x"), received);
    }

    @Test
    public void subscriberAddedDuringDeliveryDoesNotBreakIt() {
        o bus = new o(Runnable::run);
        bus.a();
        bus.a(String.class, event -> {
            received.add("first:" + event.b());
            bus.a(String.class, later -> received.add("added:" + later.b()));
        });

        bus.a(new a_2<>(String.class, "1"));
        bus.a(new a_2<>(String.class, "2"));
        assertTrue(received.containsAll(Arrays.asList("first:1", "first:2", "added:2")));
    }

    @Test
    public void nullArgumentsAreRejected() {
        o bus = new o(Runnable::run);
        assertThrows(NullPointerException.class, () -> bus.a((a_2<?>) null));
        assertThrows(NullPointerException.class, () -> bus.a(String.class, null));
        assertThrows(NullPointerException.class, () -> bus.a(String.class, null, event -> { }));
        assertThrows(NullPointerException.class, () -> bus.a(null, Runnable::run, event -> { }));
    }
}
