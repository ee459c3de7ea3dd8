/*
 * Reasons an ad load can fail, passed to the adapter and view failure callbacks.
 */
package com.tradplus.ads.mobileads;

public enum TradPlusErrorCode {
    WARMUP,
    NO_FILL,
    UNSPECIFIED,
    NO_CONNECTION,
    SERVER_ERROR,
    FREQUENCY_LIMITED,
    NOTHING,
    NO_CONFIG
}
