/*
 * Formats values that reports carry.
 */
package com.tradplus.ads.pushcenter.utils;

import java.util.Locale;

public class RequestUtils {
    private static final RequestUtils INSTANCE = new RequestUtils();

    public static RequestUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The ad-source value that reports carry for a network: its name in lower case, "" for none.
     */
    public String getCustomAs(String networkName) {
        // Locale.US keeps lowering the same on every device; under a Turkish default locale "I"
        // would become a dotless i.
        return networkName == null ? "" : networkName.toLowerCase(Locale.US);
    }
}
