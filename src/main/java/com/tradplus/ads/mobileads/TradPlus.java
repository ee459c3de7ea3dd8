/*
 * Holds process-wide state: two LRU caches keyed by unit id, and the server URL read from a system
 * property. The single instance serves only initSDK; the getters are static and return null until
 * initSDK has run, which is why ConfigRequest and FrequencyUtils check them for null.
 */
package com.tradplus.ads.mobileads;

import android.content.Context;
import android.util.LruCache;

import java.util.HashMap;

/**
 * The library's entry point. initSDK sets up the shared per-unit caches; until then they are null.
 */
public class TradPlus {
    /**
     * The system property that names the ad server's address.
     */
    public static final String SERVER_URL_PROPERTY = "tradplus.server";
    private static final TradPlus sInstance = new TradPlus();
    private static LruCache<String, HashMap<String, Object>> sConfigCache;
    private static LruCache<String, String> sFrequencyCache;

    public static TradPlus invoker() {
        return sInstance;
    }

    public void initSDK(Context context) {
        // Only the first call creates the caches; later calls keep every existing entry.
        if (sConfigCache == null) {
            // With the default sizeOf each entry counts as one, so each cache holds up to 100
            // units and drops the least recently used beyond that.
            sConfigCache = new LruCache<>(100);
            sFrequencyCache = new LruCache<>(100);
        }
    }

    /**
     * Per unit: "content" (the FSAdResponse), "expires" (absolute time in ms) and "countCache".
     */
    public static LruCache<String, HashMap<String, Object>> getConfigCache() {
        return sConfigCache;
    }

    /**
     * Per unit: its frequency cap as JSON.
     */
    public static LruCache<String, String> getFrequencyCache() {
        return sFrequencyCache;
    }

    public static String getServerUrl() {
        // Falls back to a local address when the property is unset; TrackingRequest resolves
        // relative paths against this value.
        return System.getProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:8642");
    }
}
