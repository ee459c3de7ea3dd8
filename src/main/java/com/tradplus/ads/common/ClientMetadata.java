/*
 * Describes the device and app for a report, built once per process from the first context passed
 * in.
 */
package com.tradplus.ads.common;

import android.content.Context;
import android.os.Build;

/**
 * The device and app facts that a report carries.
 */
public class ClientMetadata {
    private static ClientMetadata sInstance;
    private final String appPackageName;

    private ClientMetadata(Context context) {
        this.appPackageName = context.getPackageName();
    }

    /**
     * Synchronized so only one instance is ever created; later calls ignore their context and
     * return the first one.
     */
    public static synchronized ClientMetadata getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClientMetadata(context);
        }
        return sInstance;
    }

    @Override
    public String toString() {
        // Build fields are read at each call; only the package name is fixed at creation.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), app " + appPackageName;
    }
}
