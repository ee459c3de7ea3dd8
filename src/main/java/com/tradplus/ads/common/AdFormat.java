/*
 * Ad formats a container can hold; TradPlusView picks NATIVE when it has a layout name and BANNER
 * otherwise.
 */
package com.tradplus.ads.common;

public enum AdFormat {
    BANNER,
    NATIVE
}
