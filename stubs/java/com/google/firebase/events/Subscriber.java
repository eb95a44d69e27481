package com.google.firebase.events;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Firebase runtime's event subscription: handlers run on the given executor, or
 * on the bus's default one.
 */
public interface Subscriber {
    <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> subscriber);

    <T> void subscribe(Class<T> type, EventHandler<? super T> subscriber);
}
