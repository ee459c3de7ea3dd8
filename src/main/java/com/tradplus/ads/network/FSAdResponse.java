/*
 * A plain holder filled by Gson from the server's config JSON, with field names matching the JSON
 * keys. Only createTime is set afterwards, by the code that received the config.
 */
package com.tradplus.ads.network;

import java.util.ArrayList;

/**
 * One unit's config, bound from the ad server's JSON. expires is in seconds, counted from
 * createTime, the time in milliseconds at which the config was received.
 */
public class FSAdResponse {
    private int status;
    private int cacheNum;
    private FSFrequency frequency;
    private long expires;
    /**
     * Milliseconds; setCreateTime overwrites whatever the JSON held.
     */
    private long createTime;
    private String adType;
    /**
     * Stays empty when the JSON has no waterfall key, since Gson runs the field initializers
     * through the no-argument constructor; an explicit null replaces it.
     */
    private ArrayList<FSNetWorkSetting> waterfall = new ArrayList<>();
    /**
     * An Integer, so an absent value reads as null rather than 0.
     */
    private Integer refreshTimeMillis;
    private String adPosition;
    private String rewardedInfo;
    private boolean advancedNative;
    private boolean admobAdvancedNative;
    private String[] req;

    public int getStatus() {
        return status;
    }

    public int getCacheNum() {
        return cacheNum;
    }

    public FSFrequency getFrequency() {
        return frequency;
    }

    public long getExpires() {
        return expires;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getAdType() {
        return adType;
    }

    public ArrayList<FSNetWorkSetting> getWaterfall() {
        return waterfall;
    }

    public Integer getRefreshTimeMillis() {
        return refreshTimeMillis;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getRewardedInfo() {
        return rewardedInfo;
    }

    public boolean getAdvancedNative() {
        return advancedNative;
    }

    public boolean getAdmobAdvancedNative() {
        return admobAdvancedNative;
    }

    public String[] getReq() {
        return req;
    }
}
