/*
 * Bound from JSON by Gson; missing fields read as 0.
 */
package com.tradplus.ads.network;

/**
 * A unit's cap: at most count loads within period seconds.
 */
public class FSFrequency {
    private int count;
    private long period;

    public int getCount() {
        return count;
    }

    public long getPeriod() {
        return period;
    }
}
