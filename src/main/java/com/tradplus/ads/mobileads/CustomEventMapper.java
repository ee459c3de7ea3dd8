/*
 * Maps a network name, ignoring case, to an adapter class name; adType does not change the result.
 */
package com.tradplus.ads.mobileads;

public class CustomEventMapper {
    /**
     * The adapter class of a network the app carries, or null for any other network.
     */
    public static String getCustomClassName(String networkName, String adType) {
        if ("admob".equalsIgnoreCase(networkName)) {
            return "com.tradplus.ads.admob.AdmobAdapter";
        }
        return null;
    }
}
