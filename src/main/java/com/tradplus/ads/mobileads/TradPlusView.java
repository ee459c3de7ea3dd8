/*
 * Hosts one ad unit's ad. setAdUnitId and setAdSize forward to the controller made in the
 * constructor, loadAd hands off to it, and the controller calls loadCustomEvent with an entry's
 * adapter class name. The adapter's listener routes a loaded view to the controller for display, a
 * failure back to it for the next entry, and a click to click tracking; loads and clicks are then
 * passed on to the FSAdViewListener. adFailed lets the controller report a failure to that
 * listener.
 */
package com.tradplus.ads.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tradplus.ads.common.AdFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * The container of one ad unit's ad. It owns an AdViewController, which fetches the config and
 * hands each waterfall entry back here to be loaded by its network adapter. A view given an ad
 * layout name is native; any other is a banner.
 */
public class TradPlusView extends FrameLayout {
    /**
     * Created in the constructor, so it exists before any setter forwards to it.
     */
    private final AdViewController adViewController;
    private String adUnitId;
    private String adLayoutName;
    private int adWidth;
    private int adHeight;
    private boolean fluteViewReady;
    /**
     * May be null; every call site checks it before notifying.
     */
    private FSAdViewListener adViewListener;

    public interface FSAdViewListener {
        void onAdViewLoaded(TradPlusView tradPlusView);

        void onAdViewFailed(TradPlusView tradPlusView, TradPlusErrorCode tradPlusErrorCode);

        void onAdViewClicked(TradPlusView tradPlusView);

        void onAdViewExpanded(TradPlusView tradPlusView);

        void onAdViewCollapsed(TradPlusView tradPlusView);
    }

    public TradPlusView(Context context) {
        this(context, null);
    }

    public TradPlusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this lets the controller call back into the view.
        adViewController = new AdViewController(context, this);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        adViewController.setAdUnitId(adUnitId);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(int width, int height) {
        this.adWidth = width;
        this.adHeight = height;
        adViewController.setAdSize(width, height);
    }

    public void setAdLayoutName(String adLayoutName) {
        // A non-null name makes the view native and null turns it back into a banner, as
        // getAdFormat reads it at each call.
        this.adLayoutName = adLayoutName;
    }

    public void setAdViewListener(FSAdViewListener adViewListener) {
        this.adViewListener = adViewListener;
    }

    public AdViewController getAdViewController() {
        return adViewController;
    }

    public AdFormat getAdFormat() {
        return adLayoutName != null ? AdFormat.NATIVE : AdFormat.BANNER;
    }

    public String getAdType() {
        return getAdFormat() == AdFormat.NATIVE ? "native" : "banner";
    }

    public void setFluteViewReady(boolean ready) {
        this.fluteViewReady = ready;
    }

    public void loadAd() {
        adViewController.retryLoad();
    }

    /**
     * Creates the adapter by class name and loads it. A class that can't be created fails like a
     * network that has no ad, and the controller moves on to the next entry.
     */
    void loadCustomEvent(String className, Map<String, String> serverExtras) {
        CustomEventView customEvent;
        try {
            // Needs an accessible no-argument constructor; any reflection failure, including a
            // missing class or one that is not a CustomEventView, is caught below.
            customEvent = (CustomEventView) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            adViewController.tryNextNetwork(TradPlusErrorCode.UNSPECIFIED);
            return;
        }
        // A copy, so the keys added below never change the controller's own extras, and the view's
        // values replace any same-named keys.
        Map<String, Object> localExtras = new HashMap<>(adViewController.getExtras());
        localExtras.put("layoutName", adLayoutName);
        // Stored boxed as Integer, since the map holds objects.
        localExtras.put("width", adWidth);
        localExtras.put("height", adHeight);
        customEvent.loadAd(getContext(), new CustomEventView.CustomEventViewListener() {
            @Override
            public void onAdLoaded(View view) {
                // The controller gets the view before the listener is told, and the ready flag is
                // set in between.
                adViewController.showView(view);
                setFluteViewReady(true);
                if (adViewListener != null) {
                    adViewListener.onAdViewLoaded(TradPlusView.this);
                }
            }

            @Override
            public void onAdFailed(TradPlusErrorCode errorCode) {
                // Failures go to the controller rather than the listener, so a failing entry falls
                // through to the next one.
                adViewController.tryNextNetwork(errorCode);
            }

            @Override
            public void onAdClicked() {
                // Click tracking runs before the listener hears of the click.
                adViewController.trackClicks();
                if (adViewListener != null) {
                    adViewListener.onAdViewClicked(TradPlusView.this);
                }
            }
        }, localExtras, serverExtras);
    }

    /**
     * Does nothing without a listener.
     */
    void adFailed(TradPlusErrorCode errorCode) {
        if (adViewListener != null) {
            adViewListener.onAdViewFailed(this, errorCode);
        }
    }
}
