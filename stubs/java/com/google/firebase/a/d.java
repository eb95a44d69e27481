package com.google.firebase.a;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Firebase runtime's event subscription: handlers run on the given executor, or
 * on the bus's default one.
 */
public interface d {
    <T> void a(Class<T> type, Executor executor, b_2<? super T> subscriber);

    <T> void a(Class<T> type, b_2<? super T> subscriber);
}
