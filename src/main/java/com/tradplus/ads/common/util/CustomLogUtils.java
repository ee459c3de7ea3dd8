/*
 * Logs loading steps at info level, with the step printed before the name.
 */
package com.tradplus.ads.common.util;

import android.util.Log;

public class CustomLogUtils {
    /**
     * A stateless single instance, reached through getInstance.
     */
    private static final CustomLogUtils INSTANCE = new CustomLogUtils();

    public enum TradPlusLog {
        LOAD_LOADING_ADS
    }

    public static CustomLogUtils getInstance() {
        return INSTANCE;
    }

    public void log(String name, TradPlusLog step) {
        Log.i("TradPlus", step + ": " + name);
    }
}
