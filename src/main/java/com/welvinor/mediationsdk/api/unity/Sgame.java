/*
 * Places a TradPlus native ad view over the host activity and reports its load, failure and click
 * events to one static listener. Init or init must run first, since it stores the activity that
 * every UI task and density lookup needs. InitNativeUnitId then builds a hidden container, adds it
 * to the content view and puts a TradPlusView inside it. After that, LoadNative requests an ad and
 * ShowNative shows or hides the container. All view work is posted through runSafelyOnUiThread, so
 * an exception from a call made too early is logged, not thrown.
 */
package com.welvinor.mediationsdk.api.unity;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvinor.mediationsdk.InitCallback;
import com.welvinor.mediationsdk.R;
import com.tradplus.ads.mobileads.TradPlus;
import com.tradplus.ads.mobileads.TradPlusErrorCode;
import com.tradplus.ads.mobileads.TradPlusView;

public class Sgame {

    /**
     * Static state shared by every call; it is written on the UI thread and stays null until
     * InitNativeUnitId's task has run.
     */
    static RelativeLayout mNativeLayout = null;
    static NativeListener mNativeListener = null;
    private static Activity currentActivity;
    private static String mNativeUnitid;
    private static TradPlusView mTradPlusNative;
    private static int nativeWidth = 315;
    /**
     * WRAP_CONTENT is negative, which is how the layout code tells it apart from a real dp height.
     */
    private static int nativeHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
    private static int nativeAlign = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private static String TAG = "SgameAPI";



    public static void Init(Activity activity) {
        TradPlus.invoker().initSDK(activity);
        currentActivity = activity;
    }

    /**
     * Unlike Init, this does not start the SDK. It only stores the activity, logs the key and
     * calls onSuccess at once on the caller's thread.
     */
    public static void init(Activity activity, String appKey, InitCallback callback) {
        LogD("init(appkey,callback):" + appKey);
        currentActivity = activity;
        if (callback != null) {
            callback.onSuccess();
            LogD("finish init2");
        }
    }


    /**
     * Stores these values, width and height in dp, and builds the native layout with them.
     */
    public static void InitNativeUnitId(String unitId, int width, int height, int align) {
        mNativeUnitid = unitId;
        nativeWidth = width;
        nativeHeight = height;
        nativeAlign = align;
        // The one-argument overload reads the static size and alignment fields, so they must be
        // stored before this call.
        InitNativeUnitId(unitId);

    }

    public static void InitNativeUnitId(String unitId) {
        mNativeUnitid = unitId;

        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNativeLayout = new RelativeLayout(currentActivity);
                // Already on the UI thread here, so runOnUiThread runs this right away and the
                // container starts GONE. The ad stays hidden until ShowNative(true).
                ShowNative(false);

                // Sizes are in dp, 315 wide by default; at density 2.625 that is round(826.875) =
                // 827 px. A height of WRAP_CONTENT, the default, is kept as it is.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        convertDpToPx(nativeWidth), nativeHeight > 0 ? convertDpToPx(nativeHeight) : nativeHeight);
                params.gravity = nativeAlign;
                currentActivity.addContentView(mNativeLayout, params);
                mTradPlusNative = (TradPlusView) currentActivity.getLayoutInflater().inflate(R.layout.previewtest, null);
                mNativeLayout.addView(mTradPlusNative);
                mTradPlusNative.setAdUnitId(mNativeUnitid);
                // The ad view gets the raw dp values, with WRAP_CONTENT passed through, not the
                // converted pixel sizes used for the container.
                mTradPlusNative.setAdSize(nativeWidth, nativeHeight);
                mTradPlusNative.setAdLayoutName("native_ad_list_item");
                // Each callback checks mNativeListener for null because the listener may be set
                // before or after this point, or never. Expand and collapse events are dropped.
                mTradPlusNative.setAdViewListener(new TradPlusView.FSAdViewListener() {
                    @Override
                    public void onAdViewLoaded(TradPlusView tradPlusView) {
                        if (mNativeListener != null) {
                            mNativeListener.OnNativeAdAvailabilityChanged(true);
                        }
                    }

                    @Override
                    public void onAdViewFailed(TradPlusView tradPlusView, TradPlusErrorCode tradPlusErrorCode) {
                        if (mNativeListener != null) {
                            mNativeListener.OnNativeAdAvailabilityChanged(false);
                        }
                    }

                    @Override
                    public void onAdViewClicked(TradPlusView tradPlusView) {
                        if (mNativeListener != null) {
                            // Reports the stored unit id, which any later InitNativeUnitId call
                            // would have replaced.
                            mNativeListener.OnNativeAdClicked(mNativeUnitid);
                        }
                    }

                    @Override
                    public void onAdViewExpanded(TradPlusView tradPlusView) {

                    }

                    @Override
                    public void onAdViewCollapsed(TradPlusView tradPlusView) {

                    }
                });
            }
        });
    }

    public static void setNativeListener(NativeListener listener) {
        mNativeListener = listener;
    }

    public static void LoadNative() {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTradPlusNative.loadAd();
            }
        });
    }

    public static void ShowNative(final boolean show) {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    mNativeLayout.setVisibility(View.VISIBLE);
                } else {
                    mNativeLayout.setVisibility(View.GONE);
                }
            }
        });
    }



    private static void LogD(String str) {
        Log.d(TAG, str);
    }


    /**
     * Catches only Exception, so an Error still propagates. currentActivity must be set, or this
     * call throws on the caller's thread before anything is posted.
     */
    protected static void runSafelyOnUiThread(final Runnable runner) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runner.run();
                } catch (Exception e) {
                    LogD("running task on UI thread:" + e);
                }
            }
        });
    }

    /**
     * Rounds to the nearest pixel, for example 50 dp at density 1.5 gives 75 px.
     */
    private static int convertDpToPx(final float dipValue) {
        return Math.round(dipValue * getScreenDensity());
    }

    private static float getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (currentActivity != null) {
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.density;
        } else {
            return DisplayMetrics.DENSITY_DEFAULT;
        }

    }
}
