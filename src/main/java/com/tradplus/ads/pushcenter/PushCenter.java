/*
 * Turns a report into JSON on the caller's thread and posts it on a new thread, logging failures
 * without retrying.
 */
package com.tradplus.ads.pushcenter;

import android.content.Context;
import android.util.Log;

import com.tradplus.ads.common.JSONHelper;
import com.tradplus.ads.network.TrackingRequest;
import com.tradplus.ads.pushcenter.reqeust.ShowRequest;

import java.io.IOException;

/**
 * Sends event reports to the ad server.
 */
public class PushCenter {
    private static final PushCenter INSTANCE = new PushCenter();

    public static PushCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the report as JSON to the server's report path on a background thread.
     */
    public void sendMessageToCenter(Context context, ShowRequest request) {
        // Serialized before the thread starts, so later changes to request do not alter what is
        // sent.
        final String body = JSONHelper.toJSON(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server's status is not checked; only an exception counts as failure.
                    TrackingRequest.send("/report", body);
                } catch (IOException e) {
                    Log.d("TradPlus", "report " + body + " failed: " + e);
                }
            }
        }).start();
    }
}
