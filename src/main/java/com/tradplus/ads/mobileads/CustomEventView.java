/*
 * Contract between the ad container and network adapters: the container calls loadAd for each
 * attempt and the adapter answers through the listener with a view, a failure or a click.
 */
package com.tradplus.ads.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * A network adapter that loads one ad view. TradPlusView creates it by class name with no
 * arguments.
 */
public interface CustomEventView {
    /**
     * localExtras holds "layoutName", "width" and "height" of the TradPlusView; serverExtras the
     * waterfall entry's config.
     */
    void loadAd(Context context, CustomEventViewListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras);

    /**
     * onAdLoaded hands the container the view to show, onAdFailed makes it move to the next
     * waterfall entry, and onAdClicked may come after a load.
     */
    interface CustomEventViewListener {
        void onAdLoaded(View view);

        void onAdFailed(TradPlusErrorCode errorCode);

        void onAdClicked();
    }
}
