/*
 * Tests the Belvevo rewarded ad against the shared server. It covers a full load, show, reward and
 * close run from a plain host and an AppCompat host, load errors mapped to codes, media file
 * failures and re-fetching, and the MRAID open command. One listener records callbacks as strings,
 * and await runs the main looper until a condition holds. show starts BelvevoRewardedAdActivity
 * for result. The test builds that activity from the captured intent, clicks close and hands its
 * result back to the host, then checks the event order, the EventBus subscriber and each tracker
 * hit. Tests that rewrite the served response file restore it in a finally block.
 */
package net.belvevo.sdk.rewardedad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Display;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.belvevo.internal.mraid.MraidManager;
import net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdActivity;
import net.belvevo.sdk.rewardedad.internal.EventBus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.SharedServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BelvevoRewardedAdTest {
    /**
     * Status overrides on the server are keyed by this path.
     */
    private static final String ENDPOINT = "/belvevo/reward.json";
    /**
     * This is the server's data directory. Tests rewrite belvevo/reward.json under it to change
     * the ad response.
     */
    private static Path data;
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SharedServer.get();
        data = SharedServer.data();
    }

    // Robolectric gives activities a non-visual base context, whose getDisplay() throws; a device gives the window's display.
    public static class Host extends Activity {
        @Override public Display getDisplay() { return getWindowManager().getDefaultDisplay(); }
    }

    public static class AppCompatHost extends AppCompatActivity {
        @Override public Display getDisplay() { return getWindowManager().getDefaultDisplay(); }
    }

    private final List<String> events = new ArrayList<>();
    /**
     * onLoadFailed and onPlaybackFailed write the same "failed code message" form, so expected
     * lists do not depend on which callback reported.
     */
    private final BelvevoRewardedAd.Listener listener = new BelvevoRewardedAd.Listener() {
        @Override public void onLoaded(BelvevoRewardedAd ad) { events.add("loaded"); }
        @Override public void onLoadFailed(BelvevoRewardedAd ad, BelvevoRewardedAdException e) { events.add("failed " + e.getCode() + " " + e.getMessage()); }
        @Override public void onStarted(BelvevoRewardedAd ad) { events.add("started"); }
        @Override public void onPlaybackFailed(BelvevoRewardedAd ad, BelvevoRewardedAdException e) { events.add("failed " + e.getCode() + " " + e.getMessage()); }
        @Override public void onOpened(BelvevoRewardedAd ad) { events.add("opened"); }
        @Override public void onClicked(BelvevoRewardedAd ad) { events.add("clicked"); }
        @Override public void onShouldReward(BelvevoRewardedAd ad) { events.add("reward"); }
        @Override public void onClosed(BelvevoRewardedAd ad) { events.add("closed"); }
    };

    @Before
    public void appVersion() {
        // the ad request carries the host app's versionName, which an app always has
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, for up to 300 rounds of 50 ms looper time
        // and 10 ms sleep. It is asserted at the end.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private int hits(String path) {
        // The count covers every request to the path since the server started, so callers compare
        // it against counts taken beforehand.
        return server.requests(path).size();
    }

    private void playsThrough(Activity host) throws Exception {
        String[] trackers = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
        // Baseline counts keep tracker hits from earlier tests from satisfying the checks below.
        int[] before = new int[trackers.length];
        for (int i = 0; i < trackers.length; i++) before[i] = hits("/belvevo/track/" + trackers[i]);
        BelvevoRewardedAd ad = new BelvevoRewardedAd("frame-1", listener);
        ad.load(host);
        await(() -> events.contains("loaded"));
        assertTrue(ad.isAvailable());
        ad.show(host);
        shadowOf(getMainLooper()).idle();
        // Robolectric records the started intent instead of launching it, so the player is built
        // from that intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(BelvevoRewardedAdActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<BelvevoRewardedAdActivity> player = Robolectric.buildActivity(BelvevoRewardedAdActivity.class, started.intent).setup();
        // The reward notice arrives while the player runs, before the close button is clicked.
        await(() -> events.contains("reward"));
        player.get().findViewById(R.id.close_button).performClick();
        // The player's result is handed back to the host as the system would do it. The expected
        // list ends with closed after this.
        shadowOf(host).receiveResult(started.intent, shadowOf(player.get()).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "opened", "started", "reward", "closed"), events);
        // The intent carries the session UUID, and after closing no EventBus subscriber may remain
        // for it.
        UUID session = UUID.fromString(started.intent.getStringExtra(BelvevoRewardedAdActivity.class.getName() + ".EXTRA_SESSION_ID"));
        assertNull(EventBus.getInstance().getSubscriber(session));
        for (int i = 0; i < trackers.length; i++) {
            final int index = i;
            // Every tracker must show at least one more hit than before the run.
            await(() -> hits("/belvevo/track/" + trackers[index]) > before[index]);
        }
    }

    @Test
    public void playsFromPlainActivity() throws Exception {
        playsThrough(Robolectric.buildActivity(Host.class).setup().get());
    }

    @Test
    public void playsFromAppCompatActivity() throws Exception {
        ActivityController<AppCompatHost> host = Robolectric.buildActivity(AppCompatHost.class);
        // An AppCompat theme has to be in place before setup, or AppCompatActivity cannot build
        // its window.
        host.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        playsThrough(host.setup().get());
    }

    @Test
    public void reportsLoadErrors() throws Exception {
        Activity host = Robolectric.buildActivity(Host.class).setup().get();
        BelvevoRewardedAd unloaded = new BelvevoRewardedAd("frame-1", listener);
        // show before any load fails at once, with code -1004 and a null message.
        unloaded.show(host);
        assertEquals("failed -1004 null", events.remove(0));

        Path response = data.resolve("belvevo/reward.json");
        // With noad.json served as the ad response, the load fails with -1003 and the noad tracker
        // is hit.
        Files.copy(data.resolve("belvevo/noad.json"), response, StandardCopyOption.REPLACE_EXISTING);
        try {
            new BelvevoRewardedAd("frame-1", listener).load(host);
            int count = events.size();
            await(() -> events.size() > count);
        } finally {
            Files.copy(new File("stubs/standin/data" + ENDPOINT).toPath(), response, StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals("failed -1003 null", events.remove(0));
        await(() -> hits("/belvevo/track/noad") > 0);

        // HTTP 400 and 406 both map to -1008, each with its own message.
        for (int code : new int[] {400, 406}) {
            server.status(ENDPOINT, code);
            new BelvevoRewardedAd("frame-1", listener).load(host);
            int count = events.size();
            await(() -> events.size() > count);
        }
        server.status(ENDPOINT, 200);
        assertEquals(Arrays.asList("failed -1008 Invalid frame_id.", "failed -1008 Unsupported OS flavor."), events);
    }

    @Test
    public void reportsMediaFileFailures() throws Exception {
        Activity host = Robolectric.buildActivity(Host.class).setup().get();
        Path response = data.resolve("belvevo/reward.json");
        String vast = new String(Files.readAllBytes(response), StandardCharsets.UTF_8);
        // a media file address that is not a URL, then a media file of a type the player does not take
        try {
            // Both variants must fail the load, and the check at the end expects both failures to
            // carry -1002.
            for (String media : new String[] {vast.replace("{server}/belvevo/video.mp4", "video.mp4"), vast.replace("video/mp4", "video/x-flv")}) {
                Files.write(response, media.getBytes(StandardCharsets.UTF_8));
                new BelvevoRewardedAd("frame-1", listener).load(host);
                int count = events.size();
                await(() -> events.size() > count);
            }
        } finally {
            Files.write(response, vast.getBytes(StandardCharsets.UTF_8));
        }

        // a download broken off halfway fails the load and is fetched anew by the next one
        server.cut("/belvevo/video.mp4", true);
        try {
            new BelvevoRewardedAd("frame-1", listener).load(host);
            // The third event is the failure caused by the broken download.
            await(() -> events.size() == 3);
        } finally {
            server.cut("/belvevo/video.mp4", false);
        }
        // The hit count taken after the cut shows that the next load fetches the media file again
        // rather than reusing the partial one.
        int fetched = hits("/belvevo/video.mp4");
        new BelvevoRewardedAd("frame-1", listener).load(host);
        await(() -> events.size() == 4);
        assertEquals("loaded", events.remove(3));
        // Once the loaded event is removed, the three remaining events are all -1002 failures.
        for (String event : events) assertTrue(event, event.startsWith("failed -1002"));
        assertTrue(hits("/belvevo/video.mp4") > fetched);
    }

    @Test
    public void mraidOpenCommandOpensUrl() {
        // Adding a resolve entry for this view intent gives Robolectric's package manager an
        // activity that can open the URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/landing?q=a%20b"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        MraidManager mraid = new MraidManager();
        List<String> completed = new ArrayList<>();
        mraid.setCallback(completed::add);
        // The landing URL is encoded once more inside the command. The command must decode it back
        // to the URL, which keeps its own %20.
        String url = "mraid://open?openUrl=" + Uri.encode("https://example.com/landing?q=a%20b");

        assertTrue(mraid.isMraidCommand(url));
        assertFalse(mraid.isMraidCommand("https://example.com/"));
        // The command must start a VIEW intent for the decoded URL, pass open to the callback, and
        // call back into the web view with nativeCallback('open', true.
        mraid.executeMraidCommand(webView, url);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/landing?q=a%20b", opened.getDataString());
        assertEquals(Arrays.asList("open"), completed);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("nativeCallback('open', true"));
    }
}
