/*
 * Exception for a failed request, holding the server's response when one came or the cause
 * otherwise.
 */
package com.tradplus.ads.volley;

/**
 * A failed request. networkResponse is null when no answer came.
 */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    /**
     * No cause is set here; the status and body are in networkResponse.
     */
    public VolleyError(NetworkResponse response) {
        this.networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }
}
