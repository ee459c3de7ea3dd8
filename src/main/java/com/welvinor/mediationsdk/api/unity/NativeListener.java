/*
 * Engine-side callbacks: availability arrives as a boolean, and clicks carry a unit id.
 */
package com.welvinor.mediationsdk.api.unity;

/**
 * Implemented by the game engine to hear about the native ad that Sgame drives.
 */
public interface NativeListener {
    void OnNativeAdAvailabilityChanged(boolean available);

    void OnNativeAdClicked(String unitId);
}
