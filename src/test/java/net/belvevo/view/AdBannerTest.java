package net.belvevo.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.belvevo.listener.AdBannerListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SharedServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // This must run before any banner loads, because get() also sets the properties that the
        // Belvevo endpoints are read from.
        server = SharedServer.get();
    }

    @Test
    public void loadsAdAndReportsServerError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        AdBannerListener listener = new AdBannerListener() {
            @Override public void onReceiveAd(AdBanner banner) { events.add("received"); }
            @Override public void onFailure(AdBanner banner, Exception e) { events.add("failed"); }
        };
        AdBanner banner = new AdBanner(activity, "frame-1", listener);
        banner.load();
        awaitEvents(events, 1);
        assertEquals("received", events.get(0));
        // The shown web view must be the banner's first child.
        assertEquals(banner.currentFrontWebView, banner.getChildAt(0));
        // The frame id given to the constructor travels as the frameid query parameter.
        assertTrue(server.requests("/belvevo/ad.html?frameid=frame-1").size() > 0);

        server.status("/belvevo/ad.html", 500);
        new AdBanner(activity, "frame-1", listener).load();
        awaitEvents(events, 2);
        server.status("/belvevo/ad.html", 200);
        assertEquals("failed", events.get(1));
    }

    @Test
    public void hiddenBannerTellsAdItIsNotViewable() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        AdBanner banner = new AdBanner(activity, "frame-1", new AdBannerListener() {
            @Override public void onReceiveAd(AdBanner banner) { events.add("received"); }
            @Override public void onFailure(AdBanner banner, Exception e) { events.add("failed"); }
        });
        activity.setContentView(banner);
        banner.load();
        awaitEvents(events, 1);
        BelvevoWebView webView = banner.currentFrontWebView;
        // Robolectric's WebView loads no page, so the page-finished callback is invoked by hand.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        banner.setVisibility(View.VISIBLE);
        // Advances the main looper clock by 400 ms, so tasks delayed up to then run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // The last loaded URL records the script call the banner made on the web view.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("notifyExposure(true)"));

        banner.setVisibility(View.INVISIBLE);
        // There is no looper idling here, so the false notice must come at once from
        // setVisibility.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("notifyExposure(false)"));
    }

    /**
     * Waits up to 200 rounds of 20 ms, about four seconds, then demands the exact count, so an
     * extra event also fails.
     */
    private static void awaitEvents(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(count, events.size());
    }
}
