/*
 * Formats a unit's config and the device into readable lines.
 */
package com.tradplus.ads.common;

import com.tradplus.ads.network.FSAdResponse;
import com.tradplus.ads.network.FSNetWorkSetting;

/**
 * A readable report of one unit: its ad type, the waterfall's networks and the device.
 */
public class FSAdReport {
    private final String adUnitId;
    private final ClientMetadata clientMetadata;
    private final FSAdResponse adResponse;

    public FSAdReport(String adUnitId, ClientMetadata clientMetadata, FSAdResponse adResponse) {
        this.adUnitId = adUnitId;
        this.clientMetadata = clientMetadata;
        this.adResponse = adResponse;
    }

    @Override
    public String toString() {
        StringBuilder networks = new StringBuilder();
        // Entries are joined with ", " after the first, each as its name and its placementId in
        // brackets; a missing placementId prints as null, so two entries give "a (1), b (null)".
        for (FSNetWorkSetting setting : adResponse.getWaterfall()) {
            networks.append(networks.length() > 0 ? ", " : "").append(setting.getName())
                    .append(" (").append(setting.getConfig().get("placementId")).append(")");
        }
        // adResponse must not be null and its waterfall must be non-null, since nothing here
        // checks them.
        return "Ad unit ID: " + adUnitId + "\nAd type: " + adResponse.getAdType()
                + "\nNetworks: " + networks + "\nDevice: " + clientMetadata + "\n";
    }
}
