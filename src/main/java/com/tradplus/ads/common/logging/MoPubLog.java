/*
 * Writes debug and info messages to the Android log under one fixed tag.
 */
package com.tradplus.ads.common.logging;

import android.util.Log;

public class MoPubLog {
    private static final String TAG = "TradPlus";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
