/*
 * One waterfall entry as bound from the config JSON by Gson.
 */
package com.tradplus.ads.network;

import java.util.HashMap;
import java.util.Map;

/**
 * One waterfall entry: the network, an optional adapter class, its config (placementId and the
 * network's other keys) and its tracking URLs.
 */
public class FSNetWorkSetting {
    private String name;
    private String customClass;
    /**
     * Starts empty, so getConfig does not yield null for entries without a config key, though an
     * explicit null in the JSON replaces it.
     */
    private Map<String, String> config = new HashMap<>();
    /**
     * Tracking URL arrays, null when the JSON has none.
     */
    private String[] imp;
    private String[] clk;
    private String[] videoFin;

    public String getName() {
        return name;
    }

    public String getCustomClass() {
        return customClass;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public String[] getImp() {
        return imp;
    }

    public String[] getClk() {
        return clk;
    }

    public String[] getVideoFin() {
        return videoFin;
    }
}
