/*
 * Fetches a unit's config with one blocking HTTP request on a new thread, then posts the outcome
 * to the main looper so the listener always runs there. A status of 400 or more, or any exception
 * from sending or parsing, becomes onFailed; otherwise onSuccess gets the parsed config, which may
 * be null. When asked, a received config is cached with an absolute expiry and its raw JSON kept
 * in preferences.
 */
package com.tradplus.ads.mobileads.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.tradplus.ads.common.JSONHelper;
import com.tradplus.ads.mobileads.TradPlus;
import com.tradplus.ads.network.FSAdResponse;
import com.tradplus.ads.network.OnConfigListener;
import com.tradplus.ads.network.TrackingRequest;
import com.tradplus.ads.volley.NetworkResponse;
import com.tradplus.ads.volley.VolleyError;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Fetches one unit's config from the ad server on a background thread and answers the listener
 * on the main looper.
 */
public class ConfigRequest {
    private final Context context;
    private final String adUnitId;
    /**
     * Must be set before request, since answer calls it without a null check.
     */
    private OnConfigListener listener;

    public ConfigRequest(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setListener(OnConfigListener listener) {
        this.listener = listener;
    }

    public void request() {
        request(false);
    }

    /**
     * With save, a config received is also kept in the shared config cache, and its JSON in the
     * "flute" preferences under the unit id.
     */
    public void request(final boolean save) {
        // Each call starts its own thread, so two calls both reach the server and both answer the
        // listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FSAdResponse adResponse = null;
                VolleyError error = null;
                String json = null;
                try {
                    // Encoding keeps a unit id with spaces or slashes inside one path segment;
                    // send resolves the relative path against the server address.
                    NetworkResponse response = TrackingRequest.send("/config/" + URLEncoder.encode(adUnitId, "UTF-8"), null);
                    // E.g. a 404 becomes an error that holds the response with its status and
                    // body.
                    if (response.statusCode >= 400) {
                        error = new VolleyError(response);
                    } else {
                        json = response.data;
                        // A parse failure is caught below and reported as an error with no
                        // response.
                        adResponse = JSONHelper.parseObject(json, FSAdResponse.class);
                    }
                } catch (Exception e) {
                    error = new VolleyError(e);
                }
                // json is dropped unless save was asked, which is how answer knows not to store
                // it.
                answer(adResponse, error, save ? json : null);
            }
        }).start();
    }

    private void answer(final FSAdResponse adResponse, final VolleyError error, final String json) {
        // A Handler on the main looper makes both callbacks run on the main thread, where views
        // can be touched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onFailed(error);
                    return;
                }
                if (adResponse != null) {
                    // createTime is set when the answer is handled on the main thread, so the
                    // cached expiry counts from then.
                    adResponse.setCreateTime(System.currentTimeMillis());
                    if (json != null) {
                        // A null config is never saved, yet still reaches onSuccess.
                        save(adResponse, json);
                    }
                }
                listener.onSuccess(adResponse);
            }
        });
    }

    private void save(FSAdResponse adResponse, String json) {
        LruCache<String, HashMap<String, Object>> lruCache = TradPlus.getConfigCache();
        if (lruCache != null) {
            HashMap<String, Object> hashMap = lruCache.get(adUnitId);
            // Reusing the unit's existing map keeps its other keys, such as countCache.
            if (hashMap == null) {
                hashMap = new HashMap<>();
            }
            hashMap.put("content", adResponse);
            // expires is in seconds, hence the factor 1000; createTime 1,000,000 with expires 300
            // stores 1,300,000.
            hashMap.put("expires", adResponse.getCreateTime() + adResponse.getExpires() * 1000);
            // Putting the map back also marks the unit as recently used and stores a new map when
            // there was none.
            lruCache.put(adUnitId, hashMap);
        }
        // The preference is written even when the cache does not exist yet.
        context.getSharedPreferences("flute", Context.MODE_PRIVATE).edit().putString(adUnitId, json).apply();
    }
}
