/*
 * Runs a JUnit test class under Robolectric from a plain main method, so that an Android activity
 * exists for the native-ad statics to use. main starts the ad server, hands its URL and the unit
 * id to the test through system properties, runs the test, prints any failure traces and exits
 * with a status that matches the result. The test sets up the unit, loads and waits for the
 * availability callback by idling the main looper, then shows the ad and clicks its text view.
 */
package com.welvinor.mediationsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tradplus.ads.mobileads.TradPlus;
import com.welvinor.mediationsdk.R;
import com.welvinor.mediationsdk.api.unity.NativeListener;
import com.welvinor.mediationsdk.api.unity.Sgame;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import adserver.AdServerStub;

/**
 * The start: plays the game engine's part, with Robolectric as the Android host. It starts the
 * stand-in ad server on the config folder given first, then loads, shows and taps the native ad
 * of the unit given second, through Sgame's statics.
 * Arguments: CONFIG_FOLDER UNIT_ID
 */
public class GameEngineExample {
    public static void main(String[] args) throws Exception {
        AdServerStub server = new AdServerStub(0, new File(args[0]));
        // System properties are the only channel into the test, because JUnitCore creates Engine
        // itself; getServerUrl reads this one when requests are sent.
        System.setProperty(TradPlus.SERVER_URL_PROPERTY, server.url());
        System.setProperty("example.unit", args[1]);
        Result result = JUnitCore.runClasses(Engine.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Background threads started by the SDK's requests are never joined, so the pause gives
        // them time to reach the server before it stops.
        Thread.sleep(500);
        server.stop();
        // System.exit ends the process even if non-daemon threads, such as those the requests
        // start, are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Engine {
        /**
         * Set by the availability callback; the wait loop in play stops as soon as it is true.
         */
        private boolean answered;

        @Test
        public void play() throws Exception {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Sgame.Init(activity);
            Sgame.InitNativeUnitId(System.getProperty("example.unit"));
            Sgame.setNativeListener(new NativeListener() {
                @Override
                public void OnNativeAdAvailabilityChanged(boolean available) {
                    System.out.println("[engine] OnNativeAdAvailabilityChanged(" + available + ")");
                    answered = true;
                }

                @Override
                public void OnNativeAdClicked(String unitId) {
                    System.out.println("[engine] OnNativeAdClicked(" + unitId + ")");
                }
            });
            Sgame.LoadNative();
            // Waits at most 1000 rounds of 10 ms, about ten seconds plus idling time. Answers from
            // background threads reach the main looper as posted tasks, and Robolectric runs those
            // only when the looper is idled, so each round idles it before sleeping.
            for (int i = 0; i < 1000 && !answered; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle runs tasks posted after the last round, including when the loop ran
            // out without an answer.
            shadowOf(Looper.getMainLooper()).idle();
            Sgame.ShowNative(true);
            TextView ad = activity.findViewById(R.id.native_ad);
            // The view is absent when nothing was shown, so the run ends here without failing the
            // test.
            if (ad == null) {
                System.out.println("[engine] no ad to show");
                return;
            }
            // The casts assume the text view sits in the ad view, which sits in the container, as
            // the printout below names them.
            View adView = (View) ad.getParent();
            ViewGroup container = (ViewGroup) adView.getParent();
            System.out.println("[engine] container shown: " + container.isShown() + ", holds "
                    + adView.getClass().getSimpleName() + " with ad text \"" + ad.getText() + "\"");
            // performClick runs the text view's click listener, if the shown ad set one, right
            // here on the test thread.
            ad.performClick();
        }
    }
}
