/*
 * Tracks frequency caps per unit: saveFrequency stores a cap as JSON, saveFrequencyLoadTime
 * records each load, and needFrequencyShow compares recent loads with the cap read back from the
 * shared frequency cache. The load times live only in memory in this single instance, so they
 * start empty with each process, while the cap is also kept in preferences. The cache exists only
 * after initSDK; before that, caps are kept in preferences alone and every check allows showing.
 */
package com.tradplus.ads.common.util;

import android.content.Context;
import android.util.LruCache;

import com.tradplus.ads.common.JSONHelper;
import com.tradplus.ads.mobileads.TradPlus;
import com.tradplus.ads.network.FSFrequency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps each unit's cap, in the "frequency" preferences and the shared frequency cache, and the
 * times of the unit's loads.
 */
public class FrequencyUtils {
    private static final FrequencyUtils INSTANCE = new FrequencyUtils();
    /**
     * Load times in milliseconds per unit id, touched only inside the synchronized methods and
     * pruned only when needFrequencyShow runs.
     */
    private final HashMap<String, ArrayList<Long>> loadTimes = new HashMap<>();

    public static FrequencyUtils getInstance() {
        return INSTANCE;
    }

    public void saveFrequency(Context context, FSFrequency frequency, String adUnitId) {
        String json = JSONHelper.toJSON(frequency);
        // apply writes in the background, so the preference may not be on disk yet when this
        // returns.
        context.getSharedPreferences("frequency", Context.MODE_PRIVATE).edit().putString(adUnitId, json).apply();
        LruCache<String, String> frequencyCache = TradPlus.getFrequencyCache();
        if (frequencyCache != null) {
            frequencyCache.put(adUnitId, json);
        }
    }

    /**
     * Each call appends the current time, so a unit's list grows until a check prunes it.
     */
    public synchronized void saveFrequencyLoadTime(Context context, String adUnitId) {
        ArrayList<Long> times = loadTimes.get(adUnitId);
        if (times == null) {
            times = new ArrayList<>();
            loadTimes.put(adUnitId, times);
        }
        times.add(System.currentTimeMillis());
    }

    /**
     * False once the unit's loads within the cap's period are more than the cap's count. A unit
     * with no cap in the frequency cache may always show.
     */
    public synchronized boolean needFrequencyShow(Context context, String adUnitId) {
        LruCache<String, String> frequencyCache = TradPlus.getFrequencyCache();
        String json = frequencyCache == null ? null : frequencyCache.get(adUnitId);
        FSFrequency frequency = json == null || json.isEmpty() ? null : JSONHelper.parseObject(json, FSFrequency.class);
        ArrayList<Long> times = loadTimes.get(adUnitId);
        // A unit with no recorded load may show whatever its cap says.
        if (frequency == null || times == null) {
            return true;
        }
        // period is in seconds; e.g. period 60 at a current time of 1,000,000 ms keeps only loads
        // at or after 940,000 ms.
        long since = System.currentTimeMillis() - frequency.getPeriod() * 1000;
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            if (it.next() < since) {
                it.remove();
            }
        }
        // With count 3, three recent loads still return true and a fourth makes it false; the
        // pruning above is permanent, so old loads never count again.
        return times.size() <= frequency.getCount();
    }
}
