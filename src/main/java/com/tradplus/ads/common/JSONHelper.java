/*
 * Converts between JSON text and objects through one shared Gson.
 */
package com.tradplus.ads.common;

import com.google.gson.Gson;

/**
 * JSON binding for configs, caps and reports, handed on to Gson. Empty or "null" text parses to null.
 */
public final class JSONHelper {
    /**
     * A Gson instance can be shared across threads, so this one serves every call.
     */
    private static final Gson GSON = new Gson();

    private JSONHelper() {
    }

    public static <T> T parseObject(String json, Class<T> type) {
        // Malformed text makes Gson throw its syntax exception rather than return null.
        return GSON.fromJson(json, type);
    }

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }
}
