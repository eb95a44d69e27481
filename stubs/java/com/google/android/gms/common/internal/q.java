package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play services argument check that the library files call: a(reference)
 * rejects null.
 */
public final class q {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
