package com.google.firebase.events;

/**
 * Stand-in for the Firebase runtime's event handler.
 */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
