/*
 * Carries a server-given reason and an optional retry delay, with no HTTP response attached.
 */
package com.tradplus.ads.network;

import com.tradplus.ads.volley.VolleyError;

/**
 * A failure the ad server explains with a reason, possibly naming when to try again.
 */
public class MoPubNetworkError extends VolleyError {
    public enum Reason {
        WARMING_UP,
        NO_FILL
    }

    private final Reason reason;
    /**
     * Milliseconds; null when the server names no retry time.
     */
    private final Integer refreshTimeMillis;

    public MoPubNetworkError(Reason reason, Integer refreshTimeMillis) {
        // The cast picks the response constructor over the Throwable one, since a bare null would
        // match both.
        super((com.tradplus.ads.volley.NetworkResponse) null);
        this.reason = reason;
        this.refreshTimeMillis = refreshTimeMillis;
    }

    public Reason getReason() {
        return reason;
    }

    public Integer getRefreshTimeMillis() {
        return refreshTimeMillis;
    }
}
