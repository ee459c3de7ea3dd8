/*
 * Hands out ids from an atomic counter that starts at 1.
 */
package com.tradplus.ads.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class Utils {
    /**
     * AtomicLong gives concurrent callers distinct ids without locking.
     */
    private static final AtomicLong sNextId = new AtomicLong(1);

    /**
     * A new id at each call, unique within the process.
     */
    public static long generateUniqueId() {
        return sNextId.getAndIncrement();
    }
}
