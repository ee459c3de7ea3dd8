/*
 * Stand-in for the "admob" ad network and its adapter: no ad network is reached. It shows the
 * native layout that the view names (a plain coloured view for a banner) as the ad, reports it
 * loaded at once and a tap on it as a click, and has no fill for an entry without a placementId.
 */
package com.tradplus.ads.admob;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.tradplus.ads.mobileads.CustomEventView;
import com.tradplus.ads.mobileads.TradPlusErrorCode;

import java.util.Map;

public class AdmobAdapter implements CustomEventView {
    @Override
    public void loadAd(Context context, final CustomEventViewListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        String placementId = serverExtras.get("placementId");
        if (placementId == null || placementId.isEmpty()) {
            listener.onAdFailed(TradPlusErrorCode.NO_FILL);
            return;
        }
        String layoutName = (String) localExtras.get("layoutName");
        View ad;
        if (layoutName != null) {
            int layout = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
            ad = LayoutInflater.from(context).inflate(layout, null);
        } else {
            ad = new View(context);
            ad.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
        }
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAdClicked();
            }
        });
        listener.onAdLoaded(ad);
    }
}
