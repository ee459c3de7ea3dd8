/*
 * Thin wrappers over the Android log: show writes at debug level with the tag first, ownShow at
 * info level.
 */
package com.tradplus.ads.common.util;

import android.util.Log;

public class LogUtil {
    public static void show(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The message comes first here.
     */
    public static void ownShow(String message, String tag) {
        Log.i(tag, message);
    }
}
