/*
 * Sends HTTP requests to the ad server. send makes one blocking call and returns status and body,
 * and is used directly by the config fetch and the report sender; makeTrackingHttpRequest runs
 * send on a new thread and only logs the outcome.
 */
package com.tradplus.ads.network;

import android.content.Context;
import android.util.Log;

import com.tradplus.ads.common.event.BaseEvent;
import com.tradplus.ads.mobileads.TradPlus;
import com.tradplus.ads.volley.NetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TrackingRequest {
    private static final String TAG = "TradPlus";

    /**
     * Calls a tracking URL on a background thread. A URL without a host is resolved against the
     * ad server's address.
     */
    public static void makeTrackingHttpRequest(final String url, Context context, final BaseEvent.Name name) {
        // Errors are only logged, never passed back, and nothing is retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null body makes this a GET.
                    NetworkResponse response = send(url, null);
                    Log.d(TAG, name + " " + url + ": " + response.statusCode);
                } catch (IOException e) {
                    Log.d(TAG, name + " " + url + " failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Sends one request on the caller's thread: a GET, or a POST of body as JSON. Throws when no
     * answer comes.
     */
    public static NetworkResponse send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(TradPlus.getServerUrl()), url).openConnection();
        try {
            // Ten-second limits on connecting and on each read, so a silent server ends in an
            // exception.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                // setDoOutput turns the request into a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status.
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, and getInputStream would throw
            // for them.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The error stream can be null when there is no body, which gives empty text.
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(text);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return new NetworkResponse(status, text.toString("UTF-8"));
        } finally {
            // Disconnecting in finally releases the connection even when reading throws.
            connection.disconnect();
        }
    }
}
