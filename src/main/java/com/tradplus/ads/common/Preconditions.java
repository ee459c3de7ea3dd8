/*
 * Guards against null, returning the reference so the check can be used inline.
 */
package com.tradplus.ads.common;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("Object can not be null.");
        }
        return reference;
    }
}
