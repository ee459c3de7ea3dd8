/*
 * Robolectric tests that drive TradPlusView and its AdViewController against the loopback test
 * server and check two things: the strings the shared Events listener records, and how many
 * matching requests the server has logged. setUp points the library at SERVER and drops cached
 * configs. view builds a native or banner view wired to events, and load starts it and waits for
 * one new callback. The server and its log outlive each test, so counts are taken before an action
 * and compared afterwards. Every asynchronous step is covered by waitFor, which idles the main
 * looper until the condition holds.
 */
package com.tradplus.ads.mobileads;

import static com.tradplus.ads.mobileads.TestAdServer.count;
import static com.tradplus.ads.mobileads.TestAdServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.tradplus.ads.common.JSONHelper;
import com.tradplus.ads.network.FSAdResponse;
import com.tradplus.ads.network.MoPubNetworkError;
import com.tradplus.ads.volley.NetworkResponse;
import com.tradplus.ads.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdViewControllerTest {
    private Activity activity;
    /**
     * Filled in the order callbacks arrive and kept across every load of one test, so a test
     * clears it before a step whose events it checks alone.
     */
    private final TestAdServer.Events events = new TestAdServer.Events();

    @Before
    public void setUp() {
        // Without the eviction, a config cached by an earlier test could answer a load here with
        // no request reaching the server.
        TestAdServer.use(TestAdServer.SERVER);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TradPlus.invoker().initSDK(activity);
    }

    /** A native view of the unit, as Sgame makes it; a null layout name makes a banner. */
    private TradPlusView view(String unitId, String layoutName) {
        TradPlusView view = new TradPlusView(activity);
        view.setAdUnitId(unitId);
        view.setAdSize(315, -2);
        view.setAdLayoutName(layoutName);
        view.setAdViewListener(events);
        return view;
    }

    private TradPlusView load(String unitId) throws InterruptedException {
        TradPlusView view = view(unitId, "native_ad_list_item");
        // The size is read before loadAd so the wait ends on a callback from this load, not on one
        // already in the list; it returns after the first new callback, so later ones may still
        // arrive.
        int heard = events.size();
        view.loadAd();
        waitFor(() -> events.size() > heard);
        return view;
    }

    @Test
    public void failedNetworkHandsOnToTheNextAndAnExhaustedWaterfallReportsEc5() throws InterruptedException {
        TradPlusView view = load("fallback");
        assertEquals(Arrays.asList("loaded"), events);
        // The ad that the entry after the failed one returned is attached as the view's first
        // child.
        assertTrue(view.getChildAt(0) instanceof TextView);
        // The impression URL is called off the main thread, so the test waits until exactly one
        // hit is logged instead of asserting at once.
        waitFor(() -> count("GET /track/imp?unit=fallback") == 1);
        events.clear();
        load("exhausted");
        assertEquals(Arrays.asList("failed NO_FILL"), events);
        // With every entry failed, exactly one report must reach the server naming the unit, the
        // admob network and error code 5.
        waitFor(() -> count("POST /report", "\"luid\":\"exhausted\"", "\"as\":\"admob\"", "\"ec\":\"5\"") == 1);
    }

    @Test
    public void aUnitOverItsCapFailsOrReportsAndTheCapOutlivesTheView() throws InterruptedException {
        TradPlusView view = load("capped");
        assertEquals(Arrays.asList("failed FREQUENCY_LIMITED"), events);
        waitFor(() -> count("POST /report", "\"luid\":\"capped\"", "\"ec\":\"4\"") == 1);
        String cap = TradPlus.getFrequencyCache().get("capped");
        // destroy blanks the unit's entry in the frequency cache, yet merely constructing a new
        // view for the unit writes the earlier value back, so the cap survives the view that set
        // it.
        view.getAdViewController().destroy();
        assertEquals("", TradPlus.getFrequencyCache().get("capped"));
        view("capped", "native_ad_list_item");
        assertEquals(cap, TradPlus.getFrequencyCache().get("capped"));

        events.clear();
        // A banner (null layout name) over its cap also reports error code 4 to the server, but
        // its listener hears nothing, so events stays empty.
        view("banner_capped", null).loadAd();
        waitFor(() -> count("POST /report", "\"luid\":\"banner_capped\"", "\"ec\":\"4\"") == 1);
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void aNothingEntryFailsWithNothingAndReportsEc9() throws InterruptedException {
        load("nothing");
        assertEquals(Arrays.asList("failed NOTHING"), events);
        waitFor(() -> count("POST /report", "\"luid\":\"nothing\"", "\"ec\":\"9\"") == 1);
    }

    @Test
    public void aFreshConfigServesASecondViewWithoutARequest() throws InterruptedException {
        // Taken first because an earlier test may already have fetched this config; both loads
        // together must add only one request, the second being served from the fresh cached
        // config.
        long requests = count("GET /config/native");
        load("native");
        load("native");
        assertEquals(Arrays.asList("loaded", "loaded"), events);
        assertEquals(requests + 1, count("GET /config/native"));
    }

    @Test
    public void fixedPositionLoadsTheTargetAndRefreshesAnExpiredResponse() throws InterruptedException {
        // Two admob entries, placements a and b, each with its own impression URL; %d takes
        // createTime as milliseconds since the epoch.
        String json = "{'status': 0, 'adType': 'native', 'expires': 3600, 'createTime': %d, 'waterfall': ["
                + "{'name': 'admob', 'config': {'placementId': 'a'}, 'imp': ['/track/imp?unit=fixed&p=a']},"
                + "{'name': 'admob', 'config': {'placementId': 'b'}, 'imp': ['/track/imp?unit=fixed&p=b']}]}";
        long requests = count("GET /config/fixed");
        TradPlusView view = view("fixed", "native_ad_list_item");
        AdViewController controller = view.getAdViewController();
        // With a fixed position and a response set by hand, loads are served from that response,
        // which is why no config request goes out until it has expired.
        controller.setFixedPosition(true);
        controller.setAdResponse(JSONHelper.parseObject(String.format(json, System.currentTimeMillis()), FSAdResponse.class));
        // A target that the response doesn't hold fails the load.
        controller.setTargetPlacementId("c");
        view.loadAd();
        waitFor(() -> !events.isEmpty());
        // Target b is the second entry, so the successful load calls only b's impression URL.
        controller.setTargetPlacementId("b");
        view.loadAd();
        waitFor(() -> count("GET /track/imp?unit=fixed&p=b") == 1);
        assertEquals(Arrays.asList("failed UNSPECIFIED", "loaded"), events);
        assertEquals(requests, count("GET /config/fixed"));

        // Received long ago: it still loads, and the server's config replaces it. Only the new
        // head's impression URLs are called.
        controller.setTargetPlacementId("a");
        // A createTime of 0 puts the response far before now, so it counts as expired: the load
        // still reports loaded, then exactly one config request fetches the server's config for
        // the unit.
        controller.setAdResponse(JSONHelper.parseObject(String.format(json, 0), FSAdResponse.class));
        view.loadAd();
        // getAdType turning to "banner" shows the server's config has replaced the hand-set one,
        // and b's count staying at 1 shows the old entry was not tracked again.
        waitFor(() -> "banner".equals(controller.getAdType()) && count("GET /track/imp?unit=fixed&p=a") == 1);
        assertEquals(Arrays.asList("failed UNSPECIFIED", "loaded", "loaded"), events);
        assertEquals(requests + 1, count("GET /config/fixed"));
        assertEquals(1, count("GET /track/imp?unit=fixed&p=b"));
    }

    @Test
    public void configErrorsAreMappedAndASavedConfigLetsTheLoadGoOn() throws InterruptedException {
        // toErrorCode maps a MoPubNetworkError by its reason and a VolleyError by HTTP status: 503
        // gives SERVER_ERROR, while 304 falls through to UNSPECIFIED.
        assertEquals(TradPlusErrorCode.WARMUP, AdViewController.toErrorCode(new MoPubNetworkError(MoPubNetworkError.Reason.WARMING_UP, null), activity));
        assertEquals(TradPlusErrorCode.NO_FILL, AdViewController.toErrorCode(new MoPubNetworkError(MoPubNetworkError.Reason.NO_FILL, null), activity));
        assertEquals(TradPlusErrorCode.SERVER_ERROR, AdViewController.toErrorCode(new VolleyError(new NetworkResponse(503, "")), activity));
        assertEquals(TradPlusErrorCode.UNSPECIFIED, AdViewController.toErrorCode(new VolleyError(new NetworkResponse(304, "")), activity));

        // With no config cached and the server answering 503, the load fails with SERVER_ERROR.
        TestAdServer.use(TestAdServer.BROKEN);
        load("native");
        assertEquals(Arrays.asList("failed SERVER_ERROR"), events);

        events.clear();
        TestAdServer.use(TestAdServer.SERVER);
        TradPlusView view = load("native");
        // use also evicts the config cache, yet a second load on the view that already loaded
        // still reports loaded while every config request gets 503.
        TestAdServer.use(TestAdServer.BROKEN);
        view.loadAd();
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("loaded", "loaded"), events);

        // A VolleyError without a network response maps by connectivity: UNSPECIFIED while an
        // active network exists, NO_CONNECTION once the shadow ConnectivityManager reports none.
        VolleyError noAnswer = new VolleyError(new java.io.IOException());
        assertEquals(TradPlusErrorCode.UNSPECIFIED, AdViewController.toErrorCode(noAnswer, activity));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(TradPlusErrorCode.NO_CONNECTION, AdViewController.toErrorCode(noAnswer, activity));
    }

    @Test
    public void trackingReloadAndReport() throws InterruptedException {
        TradPlusView view = view("native", "native_ad_list_item");
        AdViewController controller = view.getAdViewController();
        // Before any load the controller has nothing to report and returns null.
        assertNull(controller.createAdReport());
        view.loadAd();
        waitFor(() -> !events.isEmpty());
        // Counts are taken after the load, because the load may call these URLs itself; the
        // explicit calls must each add at least one more.
        long requests = count("GET /track/req?unit=native");
        long finishes = count("GET /track/vfin?unit=native");
        controller.trackRequests();
        controller.trackVideoFinish();
        waitFor(() -> count("GET /track/req?unit=native") > requests && count("GET /track/vfin?unit=native") > finishes);
        // reload runs a second load of the same unit, heard as a second event.
        controller.reload();
        waitFor(() -> events.size() == 2);
        String report = controller.createAdReport().toString();
        // The report must hold the unit, the network with its placement in parentheses, and
        // Robolectric's device name; the report string doubles as the failure message.
        assertTrue(report, report.contains("native") && report.contains("admob (ca-native)") && report.contains("robolectric"));
    }

    @Test
    public void pauseCancelsADelayedLoadAndDestroyStopsLaterLoads() throws InterruptedException {
        long requests = count("GET /config/native");
        TradPlusView view = view("native", "native_ad_list_item");
        AdViewController controller = view.getAdViewController();
        // A zero size makes loadAd wait instead of loading, giving a delayed load for pauseRefresh
        // to cancel; restoring the size and advancing the looper a second must not start it, as
        // the empty events at the end show.
        view.setAdSize(0, 0);
        view.loadAd();
        controller.pauseRefresh();
        view.setAdSize(315, -2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.resumeRefresh();
        assertTrue(controller.isRefreshEnabled());

        // After destroy, loadAd neither calls the listener nor asks for a config; the sleep gives
        // background threads time to act before the final idle, so the check cannot pass just by
        // beating them.
        controller.destroy();
        view.loadAd();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events);
        assertEquals(requests, count("GET /config/native"));
    }
}
