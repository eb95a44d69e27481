package com.google.firebase.a;

/**
 * Stand-in for the Firebase runtime's event publisher.
 */
public interface c {
    void a(a_2<?> event);
}
