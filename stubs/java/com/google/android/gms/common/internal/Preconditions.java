package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play services argument check that the library files call:
 * checkNotNull(reference) rejects null.
 */
public final class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
