/*
 * Holds the names of tracking events; makeTrackingHttpRequest only prints them in its log.
 */
package com.tradplus.ads.common.event;

public class BaseEvent {
    /**
     * The kinds of tracking request, named in the log when one is sent.
     */
    public enum Name {
        REQ_REQUEST,
        IMPRESSION_REQUEST,
        CLICK_REQUEST,
        VIDEOFIN_REQUEST
    }
}
