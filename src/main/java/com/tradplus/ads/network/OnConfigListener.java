/*
 * Receives the outcome of a config request; ConfigRequest calls one of the two methods once per
 * request, on the main looper.
 */
package com.tradplus.ads.network;

import com.tradplus.ads.volley.VolleyError;

public interface OnConfigListener {
    /**
     * adResponse is null when the answer held no config.
     */
    void onSuccess(FSAdResponse adResponse);

    void onFailed(VolleyError volleyError);
}
