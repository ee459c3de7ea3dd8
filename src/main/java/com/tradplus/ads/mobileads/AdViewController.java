/*
 * Loads one ad unit into a single ad view by walking a waterfall of network entries taken from a
 * config response. loadAd checks the unit id, connectivity and, for native views, the size. It
 * then calls startLoad, which sets the loading flag, and loadConfig, which takes the config from
 * an unexpired shared-cache entry or from a ConfigRequest. prepareAndLoad copies the response's
 * waterfall, builds server extras from the head entry and hands them to the view's
 * loadCustomEvent, unless a frequency cap or a "nothing" entry stops the load first. On a failure
 * the view calls tryNextNetwork, which drops the head and starts the next entry until one is left.
 * The waterfall, adResponse, the loading flag and adRequest are shared by these steps. destroy
 * drops the view and context so later steps stop.
 */
package com.tradplus.ads.mobileads;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tradplus.ads.common.AdFormat;
import com.tradplus.ads.common.ClientMetadata;
import com.tradplus.ads.common.FSAdReport;
import com.tradplus.ads.common.JSONHelper;
import com.tradplus.ads.common.Preconditions;
import com.tradplus.ads.common.VisibleForTesting;
import com.tradplus.ads.common.event.BaseEvent;
import com.tradplus.ads.common.logging.MoPubLog;
import com.tradplus.ads.common.util.CustomLogUtils;
import com.tradplus.ads.common.util.DeviceUtils;
import com.tradplus.ads.common.util.FrequencyUtils;
import com.tradplus.ads.common.util.LogUtil;
import com.tradplus.ads.common.util.Utils;
import com.tradplus.ads.mobileads.util.ConfigRequest;
import com.tradplus.ads.network.FSAdRequest;
import com.tradplus.ads.network.FSAdResponse;
import com.tradplus.ads.network.FSFrequency;
import com.tradplus.ads.network.FSNetWorkSetting;
import com.tradplus.ads.network.MoPubNetworkError;
import com.tradplus.ads.network.OnConfigListener;
import com.tradplus.ads.network.TrackingRequest;
import com.tradplus.ads.pushcenter.PushCenter;
import com.tradplus.ads.pushcenter.reqeust.ShowRequest;
import com.tradplus.ads.pushcenter.utils.PushMessageUtils;
import com.tradplus.ads.pushcenter.utils.RequestUtils;
import com.tradplus.ads.volley.NetworkResponse;
import com.tradplus.ads.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Holds the per-view load state: the current config response, the working waterfall whose head is
 * the network being tried, the refresh flags and the tracking calls for that head entry.
 */
public class AdViewController {
    /**
     * The ad is centred at its own size.
     */
    private static final FrameLayout.LayoutParams WRAP_AND_CENTER_LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    /**
     * Used for the native ad type so the content fills the container. Banner and unknown types use
     * the centred wrap-size params.
     */
    private static final FrameLayout.LayoutParams FILL_PARENT_LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    private static final WeakHashMap<View,Boolean> sViewShowabilityMap = new WeakHashMap<>();
    /**
     * Set back to 1 by retryLoad and by prepareAndLoad for each new response. onLoadError raises
     * it by one for each SERVER_ERROR.
     */
    @VisibleForTesting
    int errorCount = 1;
    @Nullable
    private Context context;
    @Nullable
    private FSAdRequest adRequest;
    @Nullable
    protected TradPlusView adView;
    /**
     * Set to -1 in the constructor and only read back through getServerErrorCount.
     */
    private int serverErrorCount;
    /**
     * Kept as a TreeMap copy on set and on get, so entries are key-sorted and callers never hold
     * the controller's own map.
     */
    private Map<String, Object> extras = new HashMap<>();
    private boolean refreshEnabled = true;
    /**
     * Value that resumeRefresh restores after pauseRefresh has forced refresh off.
     */
    private boolean savedRefreshEnabled = true;
    private final long uniqueId;
    @Nullable
    private String adUnitId;
    @Nullable
    private Integer refreshTimeMillis;
    /**
     * Posted to the main-thread handler to retry loadAd later. cancelDelayedLoad removes any
     * pending post.
     */
    private final Runnable loadRunnable;
    /**
     * Guards startLoad against overlapping loads. cancelRequest and tryNextNetwork clear it.
     */
    private boolean loading;
    /**
     * Set by every loadAd call, even one that stops early.
     */
    private boolean requested;
    private boolean destroyed;
    private String customKey;
    private String customValue;
    private int adWidth;
    private int adHeight;
    private Location location;
    private String extraInfo;
    private boolean enabled;
    /**
     * Only logged. The entry that is loaded in fixed-position mode is chosen by targetPlacementId.
     */
    private int position;
    /**
     * When true, prepareAndLoad loads a single entry matched by targetPlacementId, and loadConfig
     * skips the config request and reuses the current response.
     */
    private boolean useFixedPosition;
    private Handler handler;
    /**
     * Working copy of the response's entries in priority order. Index 0 is the entry being loaded,
     * and tryNextNetwork shrinks the list from the front.
     */
    private ArrayList<FSNetWorkSetting> waterfall;
    private int cacheNum;
    private String targetPlacementId;
    /**
     * Smaller of the response's cacheNum and the waterfall size, stored in the shared config cache
     * under "countCache".
     */
    private Integer cacheCount;
    /**
     * After prepareAndLoad these three hold the values of the last waterfall entry, because its
     * loop overwrites them on each pass. placementIds keeps every id in order.
     */
    protected String placementId;
    protected String placementName;
    protected HashMap<String,String> placementInfo;
    protected ArrayList<String> placementIds;
    @Nullable
    private FSAdResponse adResponse;

    /**
     * Refresh defaults to 60000 ms, one minute, until a response supplies its own value. The
     * handler is bound to the main looper, so posted loads and view changes run on the UI thread.
     */
    public AdViewController(@NonNull Context context, @NonNull TradPlusView view) {
        this.context = context;
        this.adView = view;
        this.serverErrorCount = -1;
        this.uniqueId = Utils.generateUniqueId();
        this.loadRunnable = new Runnable() {
            public void run() {
                AdViewController.this.loadAd();
            }
        };
        this.refreshTimeMillis = 60000;
        handler = new Handler(Looper.getMainLooper());
        waterfall = new ArrayList<>();
    }

    /**
     * Only a response with status 0 starts a load. trackImpressions runs after prepareAndLoad
     * rebuilds the waterfall, so it fires for the entry this load put at the head. Any exception
     * is printed and the load fails with UNSPECIFIED.
     */
    private void applyResponse() {
        if(adResponse != null){
            try {
                if(adResponse.getStatus() == 0){
                    // cacheNum must be set before prepareAndLoad, which uses it to compute
                    // cacheCount.
                    cacheNum = adResponse.getCacheNum();
                    // Stores the response's frequency caps and the load time before prepareAndLoad
                    // runs, so the frequency checks there come after these writes.
                    FrequencyUtils.getInstance().saveFrequency(context, adResponse.getFrequency(),adUnitId);
                    FrequencyUtils.getInstance().saveFrequencyLoadTime(context, adUnitId);
                    prepareAndLoad();
                    trackImpressions();
                }
            }catch (Exception e){
                e.printStackTrace();
                notifyAdFailed(TradPlusErrorCode.UNSPECIFIED);
            }
        }
    }

    /**
     * Checks run in order and each early exit only logs, so a missing unit id or a lost connection
     * gives no failure callback. Only native views need a size. Until setAdSize supplies a width
     * and height that are both nonzero, the load is re-posted every 200 ms.
     */
    private void loadAd() {
        this.requested = true;
        if (TextUtils.isEmpty(this.adUnitId)) {
            MoPubLog.d("Can't load an ad in this ad view because the ad unit ID is not set. Did you forget to call setAdUnitId()?");
        } else if (!this.hasNetworkConnection()) {
            MoPubLog.d("Can't load an ad because there is no network connectivity.");
        } else if(adView != null && adView.getAdFormat() == AdFormat.NATIVE && (adWidth == 0 || adHeight == 0)){
            MoPubLog.d("Can't load an ad because there is no adSize.");
            handler.postDelayed(loadRunnable,200);
        }else {
            startLoad();
        }
    }

    /**
     * Applies the current response first, then checks its age. createTime is in milliseconds and
     * expires in seconds. For example, with expires 3600, a response created 3,600,000 ms ago or
     * earlier is refetched. A fresh response is only stored for the next load and does not start
     * one. adResponse must be set before this is called.
     */
    private void refreshConfigIfExpired() {
        applyResponse();
        long currentTime = System.currentTimeMillis();
        if((currentTime - adResponse.getCreateTime()) >= adResponse.getExpires() * 1000){
            ConfigRequest configRequest = new ConfigRequest(context, adUnitId);
            configRequest.setListener(new OnConfigListener() {
                @Override
                public void onFailed(VolleyError volleyError) {
                    handleConfigError(volleyError);
                }

                @Override
                public void onSuccess(FSAdResponse fluteAdResponse) {
                    if(fluteAdResponse != null){
                        adResponse = fluteAdResponse;
                    }
                }
            });
            configRequest.request();
        }
    }

    private void cancelDelayedLoad() {
        handler.removeCallbacks(this.loadRunnable);
    }

    /**
     * A null context, as after destroy, counts as offline. Without the network-state permission
     * the state can't be queried, so the device is treated as connected.
     */
    private boolean hasNetworkConnection() {
        if (this.context == null) {
            return false;
        } else if (!DeviceUtils.isPermissionGranted(this.context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return true;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Reasoned errors map by reason. An error with no response gives NO_CONNECTION only when the
     * device reports no network. Otherwise the status code decides: 404 or 500 give SERVER_ERROR,
     * and 302 gives UNSPECIFIED.
     */
    @NonNull
    @VisibleForTesting
    static TradPlusErrorCode toErrorCode(@NonNull VolleyError error, @Nullable Context context) {
        NetworkResponse networkResponse = error.networkResponse;
        if (error instanceof MoPubNetworkError) {
            switch(((MoPubNetworkError)error).getReason()) {
                case WARMING_UP:
                    return TradPlusErrorCode.WARMUP;
                case NO_FILL:
                    return TradPlusErrorCode.NO_FILL;
                default:
                    return TradPlusErrorCode.UNSPECIFIED;
            }
        } else if (networkResponse == null) {
            return !DeviceUtils.isNetworkAvailable(context) ? TradPlusErrorCode.NO_CONNECTION : TradPlusErrorCode.UNSPECIFIED;
        } else if (error.networkResponse.statusCode >= 400) {
            return TradPlusErrorCode.SERVER_ERROR;
        } else {
            return TradPlusErrorCode.UNSPECIFIED;
        }
    }

    /**
     * The choice depends only on the response's ad type, compared case-insensitively. content is
     * not read, and adResponse must be set.
     */
    private FrameLayout.LayoutParams getLayoutParams(View content) {
        if ("banner".equalsIgnoreCase(adResponse.getAdType())) {
            return WRAP_AND_CENTER_LAYOUT_PARAMS;
        } else if ("native".equalsIgnoreCase(adResponse.getAdType())) {
            return FILL_PARENT_LAYOUT_PARAMS;
        }
        return WRAP_AND_CENTER_LAYOUT_PARAMS;
    }

    /**
     * Returns the first waterfall entry whose config placementId equals targetPlacementId, or an
     * empty FSNetWorkSetting when none matches. Each entry's config must hold a placementId,
     * because equals is called on that value.
     */
    private FSNetWorkSetting findPlacementSetting(FSAdResponse config) {
        FSNetWorkSetting networkSetting = null;
        for(int i = 0; i <config.getWaterfall().size() ; i++){
            String placementId = config.getWaterfall().get(i).getConfig().get("placementId");
            if(placementId.equals(this.targetPlacementId)){
                networkSetting = config.getWaterfall().get(i);
                break;
            }
        }
        if(networkSetting == null){
            networkSetting = new FSNetWorkSetting();
        }
        return networkSetting;
    }

    /**
     * A non-empty value stored under the unit id in the "flute" preferences lets the load go on
     * with the current adResponse despite the failed request. Otherwise, or if anything throws,
     * including prepareAndLoad itself, the load fails through onLoadError.
     */
    private void handleConfigError(VolleyError volleyError) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("flute", Context.MODE_PRIVATE);
            String value = sharedPreferences.getString(adUnitId, "");
            if(value != null && value.length() > 0){
                prepareAndLoad();
            }else{
                onLoadError(volleyError);
            }
        }catch (Exception e){
            onLoadError(volleyError);
        }

    }

    /**
     * The cancel condition reduces to the new value being false, so any switch of refresh to off
     * removes a pending delayed load, whether or not a load was requested.
     */
    private void updateRefreshState(boolean refreshEnabled) {
        if (this.requested && this.refreshEnabled != refreshEnabled) {
        }

        this.refreshEnabled = refreshEnabled;
        if ((!this.requested || !this.refreshEnabled) && !this.refreshEnabled) {
            this.cancelDelayedLoad();
        }

    }

    /**
     * Drops any in-flight request and clears loading before loading again, so startLoad is not
     * blocked by the old load.
     */
    void reload() {
        this.cancelRequest();
        this.retryLoad();
    }

    Map<String, Object> getExtras() {
        return this.extras != null ? new TreeMap<>(this.extras) : new TreeMap<>();
    }

    /**
     * Returns "" when the waterfall is empty or its head config lacks a placementId.
     */
    public String getFirstPlacementId(){
        if(waterfall.size() > 0){
            String placementId = waterfall.get(0).getConfig().get("placementId");
            if(placementId != null){
                return placementId;
            }
        }
        return "";
    }

    public String getFirstPlacementName(){
        if(waterfall != null && waterfall.size() > 0){
            return waterfall.get(0).getName();
        }
        return "";
    }

    public int getPosition() {
        return position;
    }

    @VisibleForTesting
    void prepareAndLoad(){
        this.errorCount = 1;
        this.refreshTimeMillis = this.adResponse.getRefreshTimeMillis();
        // Clears the loading flag and any pending request before the waterfall is replaced.
        cancelRequest();
        waterfall.clear();
        if(!useFixedPosition){
            for(int i = 0 ; i < adResponse.getWaterfall().size(); i ++){
                waterfall.add(adResponse.getWaterfall().get(i));
            }
        }else {
            // Reads the entry at position only for this log, so position must lie within the
            // response's waterfall.
            LogUtil.show("tradplus", "position = " + getPosition() + " waterfall = " + adResponse.getWaterfall().get(getPosition()).getName());
            waterfall.add(findPlacementSetting(adResponse));
        }
        // With no entries the method returns silently: no failure reaches the view, and loading
        // has already been cleared by cancelRequest.
        if(waterfall.size() < 1){
            return;
        }
        // For example, with cacheNum 3 and two entries, cacheCount is 2.
        cacheCount = cacheNum < waterfall.size() ? cacheNum : waterfall.size();

        LruCache<String, HashMap<String,Object>>  lruCache = TradPlus.getConfigCache();

        // Reuses the unit's existing cache map, so keys such as "expires" and "content" written
        // elsewhere survive next to "countCache".
        HashMap<String, Object>  hashMap = lruCache.get(adUnitId);
        if(hashMap==null){
            hashMap = new HashMap<>();
        }
        hashMap.put("countCache", cacheCount);

        lruCache.put(adUnitId, hashMap);

        // Server extras are a copy of the head entry's config plus adPosition, the reward fields
        // and passScan.
        Map<String, String> map = new HashMap<>();
        Set<String> keys = waterfall.get(0).getConfig().keySet();
        for (String s : keys) {
            map.put(s, waterfall.get(0).getConfig().get(s));
        }
        map.put("adPosition", adResponse.getAdPosition());
        try {
            // A missing or malformed rewardedInfo is swallowed and leaves the reward keys out.
            // {"rewarded":true,"monetaryName":"coins","monetary":10} gives vedioType rewarded,
            // currencyName coins and amount "10".
            JSONObject jsonObject = new JSONObject(adResponse.getRewardedInfo());
            map.put("vedioType", jsonObject.getBoolean("rewarded") ? "rewarded" : "normal");
            map.put("currencyName", jsonObject.getString("monetaryName"));
            map.put("amount", String.valueOf(jsonObject.getInt("monetary")));
        }catch (Exception ex){

        }
        // "pass" means later entries remain as fallback, and "keep" marks the last one.
        map.put("passScan",waterfall.size() > 1 ? "pass" : "keep");
        placementInfo = new HashMap<>();
        placementIds = new ArrayList<>();

        for (int i = 0; i<waterfall.size();i++){
            placementId = waterfall.get(i).getConfig().get("placementId");
            placementName =waterfall.get(i).getName();
            placementInfo.put("customName",placementName);
            placementInfo.put("placementId",placementId);
            placementIds.add(i,placementId);
        }

        // An entry-supplied custom class skips every frequency and "nothing" check below.
        if(waterfall.get(0).getCustomClass() != null
                && waterfall.get(0).getCustomClass().length() > 0
        ){
            loadCustomEvent(adView,waterfall.get(0).getCustomClass(), map);

        }else {
            String adType = adResponse.getAdType();
            // Takes the native branch for an advanced-native response or an adPosition that is
            // null or shorter than 10 characters. Other native responses fall through to the
            // format checks on the view's ad type.
            if ("native".equalsIgnoreCase(adType)
                    && (adResponse.getAdvancedNative()
                    || adResponse.getAdPosition() == null
                    || adResponse.getAdPosition().length() < 10)) {
                // This sub-branch, for one named network when the response's matching
                // advanced-native flag is off, differs from the next only in having no "nothing"
                // check and in logging under the placement name.
                if ("admob".equalsIgnoreCase(waterfall.get(0).getName())
                        && !adResponse.getAdmobAdvancedNative()) {
                    // When the cap allows no show, a show event with code 4 is sent for the unit
                    // and head placement, and the view fails with FREQUENCY_LIMITED without
                    // loading.
                    boolean needShow = FrequencyUtils.getInstance().needFrequencyShow(context, adUnitId);
                    if (!needShow) {
                        ShowRequest showRequest = new ShowRequest(context, PushMessageUtils.PushStatus.EV_SHOW_AD.getValue());
                        showRequest.setLuid(getAdUnitId());
                        showRequest.setAs(RequestUtils.getInstance().getCustomAs(getFirstPlacementName()));
                        showRequest.setAsu(getFirstPlacementId());
                        showRequest.setEc("4");
                        PushCenter.getInstance().sendMessageToCenter(context, showRequest);
                        if (adView == null) {
                            return;
                        }
                        adView.adFailed(TradPlusErrorCode.FREQUENCY_LIMITED);
                        return;
                    }

                    CustomLogUtils.getInstance().log(getFirstPlacementName(), CustomLogUtils.TradPlusLog.LOAD_LOADING_ADS);
                    loadCustomEvent(adView, CustomEventMapper.getCustomClassName(waterfall.get(0).getName(), adResponse.getAdType()), map);
                }else{
                    boolean needShow = FrequencyUtils.getInstance().needFrequencyShow(context, adUnitId);
                    if (!needShow) {
                        ShowRequest showRequest = new ShowRequest(context, PushMessageUtils.PushStatus.EV_SHOW_AD.getValue());
                        showRequest.setLuid(getAdUnitId());
                        showRequest.setAs(RequestUtils.getInstance().getCustomAs(getFirstPlacementName()));
                        showRequest.setAsu(getFirstPlacementId());
                        showRequest.setEc("4");
                        PushCenter.getInstance().sendMessageToCenter(context, showRequest);
                        if (adView == null) {
                            return;
                        }
                        adView.adFailed(TradPlusErrorCode.FREQUENCY_LIMITED);
                        return;
                    }
                    else if(waterfall.get(0).getName().equals("nothing")){
                        ShowRequest showRequest = new ShowRequest(context, PushMessageUtils.PushStatus.EV_SHOW_AD.getValue());
                        showRequest.setLuid(adView.getAdUnitId());
                        showRequest.setEc("9");
                        PushCenter.getInstance().sendMessageToCenter(context, showRequest);

                        if(adView == null){
                            return;
                        }
                        adView.adFailed(TradPlusErrorCode.NOTHING);
                        return;
                    }else {
                        CustomLogUtils.getInstance().log("Native" + adUnitId, CustomLogUtils.TradPlusLog.LOAD_LOADING_ADS);
                    }

                    loadCustomEvent(adView, CustomEventMapper.getCustomClassName(waterfall.get(0).getName(), adResponse.getAdType()), map);
                }

            } else if(adView.getAdType().equals("interstitial-video") || adView.getAdType().equals("interstitial")){
                boolean needShow = FrequencyUtils.getInstance().needFrequencyShow(context, adUnitId);
                if (!needShow) {
                    adView.adFailed(TradPlusErrorCode.FREQUENCY_LIMITED);
                    return;
                }
                CustomLogUtils.getInstance().log(getFirstPlacementName(), CustomLogUtils.TradPlusLog.LOAD_LOADING_ADS);
                loadCustomEvent(adView, CustomEventMapper.getCustomClassName(waterfall.get(0).getName(), adResponse.getAdType()), map);
            } else {
                // For the remaining formats a reached cap only sends the code 4 event and returns,
                // with no adFailed call to the view.
                boolean needShow = FrequencyUtils.getInstance().needFrequencyShow(context, adUnitId);
                if (!needShow) {
                    ShowRequest showRequest = new ShowRequest(context, PushMessageUtils.PushStatus.EV_SHOW_AD.getValue());
                    showRequest.setLuid(getAdUnitId());
                    showRequest.setAs(RequestUtils.getInstance().getCustomAs(getFirstPlacementName()));
                    showRequest.setAsu(getFirstPlacementId());
                    showRequest.setEc("4");
                    PushCenter.getInstance().sendMessageToCenter(context, showRequest);
                    return;
                }
                else if(waterfall.get(0).getName().equals("nothing")){
                    ShowRequest showRequest = new ShowRequest(context, PushMessageUtils.PushStatus.EV_SHOW_AD.getValue());
                    showRequest.setLuid(adView.getAdUnitId());
                    showRequest.setEc("9");
                    PushCenter.getInstance().sendMessageToCenter(context, showRequest);

                    if(adView == null){
                        return;
                    }
                    adView.adFailed(TradPlusErrorCode.NOTHING);
                    return;
                }else {
                    CustomLogUtils.getInstance().log("Banner:" + adUnitId, CustomLogUtils.TradPlusLog.LOAD_LOADING_ADS);
                }
                loadCustomEvent(adView, CustomEventMapper.getCustomClassName(waterfall.get(0).getName(), adResponse.getAdType()), map);
            }
        }

    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setAdSize(int width, int height) {
        this.adWidth = width;
        this.adHeight = height;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Runs later on the main thread, so the view is looked up at run time and nothing happens if
     * destroy has cleared it. Any existing child is removed first, leaving only the new content.
     */
    void showView(final View destination) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final TradPlusView adContainer = getAdView();
                if (adContainer == null) {
                    return;
                }
                adContainer.removeAllViews();
                adContainer.addView(destination, getLayoutParams(destination));
            }
        });

    }

    @VisibleForTesting
    void loadCustomEvent(@Nullable TradPlusView adView,
                         @Nullable String customEventClassName,
                         @NonNull Map<String,String> serverExtras) {
        Preconditions.checkNotNull(serverExtras);

        if (adView == null) {
            MoPubLog.d("Can't load an ad in this ad view because it was destroyed.");
            return;
        }

        adView.loadCustomEvent(customEventClassName, serverExtras);
    }

    public void setAdResponse(@Nullable FSAdResponse adResponse){
        this.adResponse = adResponse;
    }

    @VisibleForTesting
    void onLoadError(VolleyError volleyError) {
        if (volleyError instanceof MoPubNetworkError && ((MoPubNetworkError)volleyError).getRefreshTimeMillis() != null) {
            this.refreshTimeMillis = ((MoPubNetworkError)volleyError).getRefreshTimeMillis();
        }

        TradPlusErrorCode errorCode = toErrorCode(volleyError, this.context);
        if (errorCode == TradPlusErrorCode.SERVER_ERROR) {
            ++this.errorCount;
        }

        this.cancelRequest();
        this.notifyAdFailed(errorCode);
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setCustomData(String key, String value) {
        this.customKey = key;
        this.customValue = value;
    }

    /**
     * Copies into a key-sorted TreeMap so later changes by the caller do not reach the controller.
     * null gives an empty map.
     */
    void setExtras(Map<String, Object> extras) {
        this.extras = extras != null ? new TreeMap<>(extras) : new TreeMap<>();
    }

    /**
     * Remembered as well, so a pause followed by resumeRefresh returns to this value.
     */
    void setRefreshEnabled(boolean enabled) {
        this.savedRefreshEnabled = enabled;
        this.updateRefreshState(enabled);
    }

    /**
     * Returns true when another entry was started. With three entries, the first failure leaves
     * two and passScan "pass", and the second leaves one with "keep". The third failure finds one
     * entry, reports the error and returns false. The last entry is never removed, and no
     * frequency or "nothing" checks run here.
     */
    boolean tryNextNetwork(TradPlusErrorCode errorCode) {
        this.loading = false;
        Log.v("TradPlus", "TradPlusErrorCode: " + (errorCode == null ? "" : errorCode.toString()));
        if(waterfall != null && waterfall.size() > 1){
            waterfall.remove(0);

            Map<String, String> map = new HashMap<>();
            Set<String> keys = waterfall.get(0).getConfig().keySet();
            for (String s : keys) {
                map.put(s, waterfall.get(0).getConfig().get(s));
            }
            map.put("adPosition", adResponse.getAdPosition());
            try {
                JSONObject jsonObject = new JSONObject(adResponse.getRewardedInfo());
                map.put("vedioType", jsonObject.getBoolean("rewarded") ? "rewarded" : "normal");
                map.put("currencyName", jsonObject.getString("monetaryName"));
                map.put("amount", String.valueOf(jsonObject.getInt("monetary")));
            }catch (Exception ex){}
            map.put("passScan",waterfall.size() > 1 ? "pass" : "keep");
            if(waterfall.get(0).getCustomClass() != null
                    && waterfall.get(0).getCustomClass().length() > 0
            ){
                loadCustomEvent(adView,waterfall.get(0).getCustomClass(), map);

            }else {
                String adType = adResponse.getAdType();
                if ("native".equalsIgnoreCase(adType)
                        && (adResponse.getAdvancedNative()
                        || adResponse.getAdPosition() == null
                        || adResponse.getAdPosition().length() < 10)) {
                    if ("admob".equalsIgnoreCase(waterfall.get(0).getName())
                            && !adResponse.getAdmobAdvancedNative()) {

                    }
                }
                loadCustomEvent(adView, CustomEventMapper.getCustomClassName(waterfall.get(0).getName(), adResponse.getAdType()), map);
            }

            return true;
        }else{
            this.notifyAdFailed(errorCode);
            // Only banner and native views send the code 5 show event, naming the last entry that
            // was tried.
            if(adView.getAdType().equals("banner") || adView.getAdType().equals("native")){
                ShowRequest showRequest = new ShowRequest(context, PushMessageUtils.PushStatus.EV_SHOW_AD.getValue());
                showRequest.setLuid(adView.getAdUnitId());
                showRequest.setAs(RequestUtils.getInstance().getCustomAs(adView.getAdViewController().getFirstPlacementName()));
                showRequest.setAsu(adView.getAdViewController().getFirstPlacementId());
                showRequest.setEc("5");
                PushCenter.getInstance().sendMessageToCenter(context, showRequest);
            }
            return false;
        }

    }

    @Nullable
    public TradPlusView getAdView() {
        return this.adView;
    }

    /**
     * cancelRequest runs first, so the loading flag is clear by the time the view hears of the
     * failure. After destroy only the log line remains.
     */
    void notifyAdFailed(TradPlusErrorCode errorCode) {
        MoPubLog.i("Ad failed to load : " + errorCode);
        this.cancelRequest();
        final TradPlusView internalAdView = this.getAdView();
        if (internalAdView == null) {
        } else {
            internalAdView.adFailed(errorCode);
        }

    }

    /**
     * Also copies this unit's stored frequency JSON from the "frequency" preferences into the
     * shared frequency cache, after a parse and re-serialise round trip. Any failure, including a
     * null context, is ignored.
     */
    public void setAdUnitId(@NonNull String adUnitId) {
        this.adUnitId = adUnitId;

        try{
            SharedPreferences sharedPreferences = context.getSharedPreferences("frequency", Context.MODE_PRIVATE);
            LruCache<String, String> frequencyCache = TradPlus.getFrequencyCache();
            String value = sharedPreferences.getString(adUnitId, "");
            if(value != null && value.length() > 0 && frequencyCache != null){
                FSFrequency parsed = JSONHelper.parseObject(value, FSFrequency.class);
                frequencyCache.put(adUnitId,  JSONHelper.toJSON(parsed));
            }
        }catch (Exception e){

        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Resets errorCount before loading, as a user-driven retry starts fresh.
     */
    public void retryLoad() {
        this.errorCount = 1;
        this.loadAd();
    }

    /**
     * Sets only the key. The custom value becomes null.
     */
    public void setCustomKey(String data) {
        this.setCustomData(data,null);
    }

    public void setFixedPosition(boolean fixedPosition){
        this.useFixedPosition = fixedPosition;
    }

    /**
     * A second call while loading only logs. Otherwise the view is marked not ready before the
     * config fetch starts, so adView must be set here.
     */
    void startLoad() {
        if (this.loading) {
            if (!TextUtils.isEmpty(this.adUnitId)) {
                MoPubLog.i("Already loading an ad for " + this.adUnitId + ", wait to finish.");
            }

        } else {
            this.loading = true;
            adView.setFluteViewReady(false);
            this.loadConfig();
        }

    }

    public void setTargetPlacementId(String targetPlacementId) {
        this.targetPlacementId = targetPlacementId;
    }

    /**
     * Always clears loading, even when no request is held. A held request is cancelled only if not
     * already cancelled and is then dropped.
     */
    void cancelRequest() {
        this.loading = false;
        if (this.adRequest != null) {
            if (!this.adRequest.isCanceled()) {
                this.adRequest.cancel();
            }

            this.adRequest = null;
        }

    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public long getUniqueId() {
        return this.uniqueId;
    }

    /**
     * adResponse must be set.
     */
    public String getAdType() {
        return this.adResponse.getAdType();
    }

    public String getCustomKey() {
        return this.customKey;
    }

    public String getCustomValue() {
        return this.customValue;
    }

    public int getAdWidth() {
        return this.adWidth;
    }

    public int getAdHeight() {
        return this.adHeight;
    }

    public boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }

    /**
     * Saves the current state before forcing it off. A second pause saves false, so resumeRefresh
     * then leaves refresh off.
     */
    void pauseRefresh() {
        this.savedRefreshEnabled = this.refreshEnabled;
        this.updateRefreshState(false);
    }

    void resumeRefresh() {
        this.updateRefreshState(this.savedRefreshEnabled);
    }

    /**
     * Returns null until both a unit id and a response are set.
     */
    @Nullable
    public FSAdReport createAdReport() {
        return this.adUnitId != null && this.adResponse != null ? new FSAdReport(this.adUnitId, ClientMetadata.getInstance(this.context), this.adResponse) : null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Runs once, and later calls do nothing. It cancels the request and delayed loads, turns
     * refresh off, blanks this unit's frequency-cache entry and drops the view and context, so
     * loadConfig, loadCustomEvent and the failure callbacks stop at their null checks.
     */
    void destroy() {
        if (this.destroyed) {
        } else {
            if (this.adRequest != null) {
                this.adRequest.cancel();
                this.adRequest = null;
            }

            this.updateRefreshState(false);
            this.cancelDelayedLoad();

            try{
                LruCache<String, String> frequencyCache = TradPlus.getFrequencyCache();
                if(frequencyCache != null){
                    // LruCache rejects a null key with an exception, which is caught here, so a
                    // controller without a unit id skips this step.
                    frequencyCache.put(adUnitId, "");
                }
            }catch (Exception e){

            }

            this.adView = null;
            this.context = null;
            this.destroyed = true;
        }
    }

    Integer getServerErrorCount() {
        return this.serverErrorCount;
    }


    /**
     * Fires every URL in the response's req array. adResponse must be set.
     */
    void trackRequests() {
        if(adResponse.getReq() != null && adResponse.getReq().length > 0){
            String[] array = adResponse.getReq();
            for (String item: array){
                TrackingRequest.makeTrackingHttpRequest(item, this.context, BaseEvent.Name.REQ_REQUEST);
            }
        }
    }

    /**
     * Uses the current head entry, so after tryNextNetwork these impression, click and
     * video-finish URLs belong to the network now being tried.
     */
    void trackImpressions() {
        if(waterfall != null && waterfall.size() > 0){
            if(waterfall.get(0).getImp() != null && waterfall.get(0).getImp().length > 0){
                String[] array = waterfall.get(0).getImp();
                for (String item: array){
                    TrackingRequest.makeTrackingHttpRequest(item, context, BaseEvent.Name.IMPRESSION_REQUEST);
                }
            }
        }
    }

    void trackClicks() {
        if(waterfall != null && waterfall.size() > 0){
            if(waterfall.get(0).getClk() != null && waterfall.get(0).getClk().length > 0){
                String[] array = waterfall.get(0).getClk();
                for (String item: array){
                    TrackingRequest.makeTrackingHttpRequest(item, context, BaseEvent.Name.CLICK_REQUEST);
                }
            }

        }
    }

    void trackVideoFinish() {
        if(waterfall != null && waterfall.size() > 0){
            if(waterfall.get(0).getVideoFin() != null && waterfall.get(0).getVideoFin().length > 0){
                String[] array = waterfall.get(0).getVideoFin();
                for (String item: array){
                    TrackingRequest.makeTrackingHttpRequest(item, context, BaseEvent.Name.VIDEOFIN_REQUEST);
                }
            }

        }
    }

    /**
     * Stops early once destroy has cleared the view or context. Otherwise it reuses a cached
     * response, requests a new config, or, in fixed-position mode, reapplies the current response.
     */
    void loadConfig(){
        if (this.getAdView() == null || this.context == null) {
            MoPubLog.d("Can't load an ad in this ad view because it was destroyed.");
            this.cancelRequest();
            return;
        }

        // Reuse the cached config while its expiry time still lies in the future
        try {
            LruCache<String, HashMap<String,Object>>  lruCache = TradPlus.getConfigCache();
            if(lruCache != null){
                HashMap<String, Object>  hashMap = lruCache.get(adUnitId);
                if(hashMap != null){
                    // expires must be stored as a Long. A missing key or a wrong type throws, is
                    // caught, and falls through to a fresh request. With expires at now plus
                    // 60000, now minus expires is negative, so the cache is used.
                    long expires = (long)hashMap.get("expires");
                    long now = System.currentTimeMillis();
                    if(expires > 0 && (now - expires) < 0 ){
                        // The cached content becomes this controller's response, which
                        // prepareAndLoad reads.
                        FSAdResponse adResponse = (FSAdResponse)hashMap.get("content");
                        if(adResponse != null){
                            setAdResponse(adResponse);
                            // The cached path goes straight to prepareAndLoad, skipping the
                            // frequency saving and impression tracking that applyResponse adds.
                            prepareAndLoad();
                            return;
                        }
                    }
                }
            }

        }catch (Exception e){

        }

        // On success the response is stored and then applied through refreshConfigIfExpired. A
        // null response fails with NO_CONFIG, and a request error goes to handleConfigError.
        if(!useFixedPosition){
            LogUtil.ownShow("config request unitid = " + adUnitId,"TradPlus");
            ConfigRequest configRequest = new ConfigRequest(context, adUnitId);
            configRequest.setListener(new OnConfigListener() {
                @Override
                public void onFailed(VolleyError volleyError) {
                    handleConfigError(volleyError);
                }

                @Override
                public void onSuccess(FSAdResponse adResponse) {
                    if(adResponse != null){
                        setAdResponse(adResponse);
                        refreshConfigIfExpired();
                    }else {
                        notifyAdFailed(TradPlusErrorCode.NO_CONFIG);
                    }
                }
            });
            configRequest.request(true);
        }else{
            refreshConfigIfExpired();
        }
    }
}
