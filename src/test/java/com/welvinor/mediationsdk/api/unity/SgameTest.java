/*
 * Robolectric tests of the static Sgame entry points a game engine calls: init, placing the native
 * container, loading, showing and clicks, with TestAdServer.Events as the NativeListener. Sgame
 * keeps its native layout in a static field, so each test calls Init again to rebuild it on the
 * new activity. Results are read through the same waitFor and count helpers the mediation tests
 * use.
 */
package com.welvinor.mediationsdk.api.unity;

import static com.tradplus.ads.mobileads.TestAdServer.count;
import static com.tradplus.ads.mobileads.TestAdServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tradplus.ads.common.AdFormat;
import com.tradplus.ads.mobileads.TestAdServer;
import com.tradplus.ads.mobileads.TradPlusView;
import com.welvinor.mediationsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SgameTest {
    private Activity activity;
    private final TestAdServer.Events events = new TestAdServer.Events();

    @Before
    public void setUp() {
        TestAdServer.use(TestAdServer.SERVER);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void loadNative(String unitId) throws InterruptedException {
        // Init comes before InitNativeUnitId because the native container is built on the activity
        // Init received; the wait ends at the first availability callback.
        Sgame.Init(activity);
        Sgame.InitNativeUnitId(unitId);
        Sgame.setNativeListener(events);
        Sgame.LoadNative();
        waitFor(() -> !events.isEmpty());
    }

    @Test
    public void initReportsSuccessAtOnceAndKeepsTheActivity() {
        boolean[] success = {false};
        Sgame.init(activity, "app-key", () -> success[0] = true);
        // The callback has already run by the time init returns, with no waiting.
        assertTrue(success[0]);
        Sgame.InitNativeUnitId("native");
        assertEquals(activity, Sgame.mNativeLayout.getContext());
    }

    @Test
    public void initNativeUnitIdAddsAHiddenNativeView() {
        Sgame.Init(activity);
        Sgame.InitNativeUnitId("native");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The container is added as the last child of the activity's content view, so it draws
        // above earlier children, and it stays hidden until ShowNative.
        assertEquals(Sgame.mNativeLayout, content.getChildAt(content.getChildCount() - 1));
        assertEquals(View.GONE, Sgame.mNativeLayout.getVisibility());
        TradPlusView view = (TradPlusView) Sgame.mNativeLayout.getChildAt(0);
        assertEquals("native", view.getAdUnitId());
        assertEquals(AdFormat.NATIVE, view.getAdFormat());
    }

    @Test
    public void loadNativeTellsTheListenerWhetherAnAdLoaded() throws InterruptedException {
        loadNative("native");
        assertEquals(Arrays.asList("loaded"), events);
        events.clear();
        // The server answers 404 for an unknown unit, and the listener hears only false, recorded
        // as a plain "failed".
        loadNative("unknown");
        assertEquals(Arrays.asList("failed"), events);
    }

    @Test
    public void showNativeShowsTheLoadedAd() throws InterruptedException {
        loadNative("native");
        Sgame.ShowNative(true);
        TextView ad = activity.findViewById(R.id.native_ad);
        assertTrue(ad.isShown());
        // The ad's grandparent is the container: the ad sits inside the TradPlusView, which sits
        // inside mNativeLayout.
        assertEquals(Sgame.mNativeLayout, ad.getParent().getParent());
        // Showing triggers the unit's impression URL off the main thread, hence the wait.
        waitFor(() -> count("GET /track/imp?unit=native") > 0);
        Sgame.ShowNative(false);
        assertEquals(View.GONE, Sgame.mNativeLayout.getVisibility());
    }

    @Test
    public void tapOnTheAdReportsTheCurrentUnitAndCallsTheClickUrl() throws InterruptedException {
        loadNative("native");
        long clicks = count("GET /track/clk?unit=native");
        // Tapping the loaded ad calls the click URL and reports the unit that loaded it, recorded
        // as "clicked native".
        activity.findViewById(R.id.native_ad).performClick();
        waitFor(() -> count("GET /track/clk?unit=native") > clicks);
        // The four-argument form builds a container of its size and alignment, and the click on
        // the first ad reports the stored unit.
        Sgame.InitNativeUnitId("other", 300, 200, Gravity.BOTTOM);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) Sgame.mNativeLayout.getLayoutParams();
        assertEquals(Arrays.asList(300, 200, Gravity.BOTTOM), Arrays.asList(params.width, params.height, params.gravity));
        assertEquals("other", ((TradPlusView) Sgame.mNativeLayout.getChildAt(0)).getAdUnitId());
        activity.findViewById(R.id.native_ad).performClick();
        assertEquals(Arrays.asList("loaded", "clicked native", "clicked other"), events);
    }
}
