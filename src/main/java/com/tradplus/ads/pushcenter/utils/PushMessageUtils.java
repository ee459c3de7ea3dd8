/*
 * Maps report events to the strings sent as their event value.
 */
package com.tradplus.ads.pushcenter.utils;

public class PushMessageUtils {
    /**
     * The events that reports to the ad server name.
     */
    public enum PushStatus {
        /**
         * getValue, not name(), gives the string that goes into a report.
         */
        EV_SHOW_AD("ev_show_ad");

        private final String value;

        PushStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
