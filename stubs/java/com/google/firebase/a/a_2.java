package com.google.firebase.a;

/**
 * Stand-in for the Firebase runtime's event: a() is its type, b() its payload.
 */
public class a_2<T> {
    private final Class<T> type;
    private final T payload;

    public a_2(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public Class<T> a() {
        return type;
    }

    public T b() {
        return payload;
    }
}
