/*
 * Shared by both test classes. Two stub servers start once, when the class loads, on ports the
 * system picks, and use switches between them. count reads SERVER's request log, and waitFor polls
 * a condition while running the main looper. The servers are never stopped, so their logs grow
 * across all tests, and counts must be compared rather than taken as totals. Requests sent while
 * BROKEN is in use never show in count, which reads only SERVER.
 */
package com.tradplus.ads.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvinor.mediationsdk.api.unity.NativeListener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;

/**
 * The stand-in ad server for the tests, on the configs of src/test/resources, and waiting on the
 * main looper for what background threads answer.
 */
public final class TestAdServer {
    public static final AdServerStub SERVER = start("src/test/resources/configs");
    /** Its config folder is missing, so it answers every config request with 503. */
    public static final AdServerStub BROKEN = start("target/no-configs");

    private static AdServerStub start(String folder) {
        try {
            // Port 0 lets the system choose a free port; the checked IOException is wrapped
            // because a static field initializer cannot throw it.
            return new AdServerStub(0, new File(folder));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Points the library at server and forgets the configs that earlier tests cached. */
    public static void use(AdServerStub server) {
        System.setProperty(TradPlus.SERVER_URL_PROPERTY, server.url());
        // Guards against getConfigCache returning null, in which case there is nothing to evict.
        if (TradPlus.getConfigCache() != null) {
            TradPlus.getConfigCache().evictAll();
        }
    }

    /** How many requests SERVER got that hold all the parts. */
    public static long count(String... parts) {
        // A request counts only if its "METHOD PATH BODY" string contains every part; with no
        // parts, every request counts.
        return SERVER.requests().stream().filter(r -> Arrays.stream(parts).allMatch(r::contains)).count();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, about five seconds, each idling the main looper so
        // callbacks posted by background threads run; a last idle and check follow, so a condition
        // met in the final round still passes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Records what a view's or Sgame's listener hears, as "loaded", "failed NO_FILL", "clicked unit". */
    public static class Events extends ArrayList<String> implements TradPlusView.FSAdViewListener, NativeListener {
        @Override
        public void onAdViewLoaded(TradPlusView view) {
            add("loaded");
        }

        @Override
        public void onAdViewFailed(TradPlusView view, TradPlusErrorCode code) {
            add("failed " + code);
        }

        @Override
        public void onAdViewClicked(TradPlusView view) {
            add("clicked");
        }

        @Override
        public void onAdViewExpanded(TradPlusView view) {
        }

        @Override
        public void onAdViewCollapsed(TradPlusView view) {
        }

        @Override
        public void OnNativeAdAvailabilityChanged(boolean available) {
            add(available ? "loaded" : "failed");
        }

        @Override
        public void OnNativeAdClicked(String unitId) {
            add("clicked " + unitId);
        }
    }
}
