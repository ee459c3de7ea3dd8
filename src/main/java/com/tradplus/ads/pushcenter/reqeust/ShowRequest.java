/*
 * Gson writes the private fields by name, so each field's name is its JSON key, and fields left
 * null are left out.
 */
package com.tradplus.ads.pushcenter.reqeust;

import android.content.Context;

/**
 * An event report for one unit: the event, the app, the unit (luid), the ad source (as), its
 * placement (asu) and the event code (ec).
 */
public class ShowRequest {
    private final String event;
    private final String app;
    private String luid;
    private String as;
    private String asu;
    private String ec;

    public ShowRequest(Context context, String event) {
        this.event = event;
        // The app is taken from the package name once, at creation.
        this.app = context.getPackageName();
    }

    public void setLuid(String luid) {
        this.luid = luid;
    }

    public void setAs(String as) {
        this.as = as;
    }

    public void setAsu(String asu) {
        this.asu = asu;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }
}
