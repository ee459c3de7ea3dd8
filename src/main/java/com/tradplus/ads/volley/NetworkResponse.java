/*
 * The immutable result of one request; send leaves data as empty text when no body came.
 */
package com.tradplus.ads.volley;

/**
 * An answer from the server: its HTTP status and its body as text.
 */
public class NetworkResponse {
    public final int statusCode;
    public final String data;

    public NetworkResponse(int statusCode, String data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
