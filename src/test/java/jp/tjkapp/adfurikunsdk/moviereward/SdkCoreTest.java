/*
 * Exercises SDK internals against the shared HTTP server. The areas covered are config fetch and
 * cache through GetInfo, the event queue and its file, debug log upload, debug switches,
 * played-point reports, network monitoring start, and in-house content download with cache
 * trimming. setUp resets static state (debug flags, the latest mediator, the monitoring flag and
 * its recorded calls) and notes how many requests the server already holds. From that mark,
 * requests() sees only this test's traffic for core_ app ids. await runs the main looper with
 * short real sleeps until a condition holds, and fetch and prepared use it to wait for a config or
 * a prepared ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import standin.SharedServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private StandInServer server;
    private Application app;
    /**
     * The GetInfo fail listener sets this to the boxed error type. It is kept as Object so that
     * null means no failure yet.
     */
    private Object failType;
    /**
     * This is the size of the shared server's request log when setUp ran. Earlier tests' requests
     * come before it and are skipped.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        server = SharedServer.get();
        mark = server.requests().size();
        app = RuntimeEnvironment.getApplication();
        AdfurikunSdk.INSTANCE.init(app);
        // The debug switches are static, and one test turns them on, so each test starts with them
        // stopped.
        AdfurikunDebugUtility.forceStop();
        AdfurikunEventSender.INSTANCE.setMLatestMediator(null);
        // The private static initialized flag is cleared by reflection so monitoring can start
        // again. The monitoring test relies on this when it calls setUp a second time.
        java.lang.reflect.Field initialized = AdfurikunNetworkMonitoringUtil.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, null);
        AdfNetworkMonitoring.initializeCalls.clear();
    }

    /**
     * The condition is checked once before any pumping, so a condition already met costs nothing.
     * Otherwise the loop runs up to 200 rounds of 20 ms sleep and 50 ms looper time, then fails
     * the test if the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    private GetInfo fetch(String appId) throws InterruptedException {
        // The 27 appears in the request as ad_type=27, as the first test checks.
        GetInfo getInfo = new GetInfo(appId, "ua", 27, "session-1");
        // The reset stops a failure from an earlier fetch from ending this wait at once.
        failType = null;
        getInfo.setGetInfoListener(new GetInfo.GetInfoListener() {
            @Override public void updateFail(int type, String message, Exception t) { failType = type; }
            @Override public void updateSuccess(AdInfo adInfo) { }
        });
        getInfo.forceUpdate();
        // The wait ends on either outcome. A failed fetch leaves getAdInfo null, and callers
        // assert on that.
        await(() -> getInfo.getAdInfo() != null || failType != null);
        return getInfo;
    }

    /** A rewarded ad of the app id, loaded through the public entry. */
    private static AdfurikunMovieReward prepared(String appId, Activity activity) throws InterruptedException {
        AdfurikunMovieReward reward = new AdfurikunMovieReward(appId, activity);
        MovieRewardTest.Recorder recorder = new MovieRewardTest.Recorder();
        reward.setAdfurikunMovieRewardListener(recorder);
        reward.load();
        // The wait succeeds only once the recorder's events contain prepared. Otherwise await
        // fails the test.
        await(() -> recorder.events.contains("prepared"));
        return reward;
    }

    /** This test's requests to the path about the app ids of this class. */
    private List<StandInServer.Request> requests(String path) {
        List<StandInServer.Request> found = new ArrayList<>();
        // A request counts if it came after mark, its URI has the path, and its body is empty or
        // contains a quoted value starting with core_. This skips traffic that other tests' app
        // ids send to the shared server.
        for (StandInServer.Request r : server.requests().subList(mark, server.requests().size())) {
            if (r.uri.contains(path) && (r.body.isEmpty() || r.body.contains("\"core_"))) found.add(r);
        }
        return found;
    }

    private List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        // Each matched body must parse as JSON, so this is used only on paths whose requests post
        // JSON bodies.
        for (StandInServer.Request r : requests(path)) bodies.add(new JSONObject(r.body));
        return bodies;
    }

    @Test
    public void configIsFetchedCachedAndFailuresReported() throws Exception {
        GetInfo getInfo = fetch("core_app");
        assertEquals("unit-6019", getInfo.getAdInfo().getAdInfoDetailArray().get(0).convertParamToBundle().getString("ad_unit_id"));
        assertTrue(requests("/getinfo/").get(0).uri.startsWith("/getinfo/core_app.json?ad_type=27"));
        // This GetInfo never fetches. The tracking id it returns comes from the cache that the
        // fetch above filled.
        assertEquals("track-1", new GetInfo("core_app", null, 27, "session-2").getAdInfoCache().getTrackingId());

        // With status 500 the fetch fails: getAdInfo stays null and the fail type equals the HTTP
        // status.
        server.status("/getinfo/core_app", 500);
        assertNull(fetch("core_app").getAdInfo());
        assertEquals(500, failType);
        server.status("/getinfo/core_app", 200);
        // The cache from the earlier success survives the failed fetch, while an unknown app id
        // leaves neither config nor cache.
        assertNotNull(new GetInfo("core_app", null, 27, "session-3").getAdInfoCache());
        assertNull(fetch("core_unknown").getAdInfo());
        assertNull(new GetInfo("core_unknown", null, 27, "s").getAdInfoCache());
    }

    @Test
    public void eventsAreQueuedPersistedSentRetriedAndPaused() throws Exception {
        GetInfo getInfo = fetch("core_app");
        // While the tracker is paused, the ad_load event must reach the queue file and no /event/
        // request may go out.
        GlossomAdsEventTracker.INSTANCE.onPause();
        AdfurikunEventTracker.INSTANCE.sendAdLoad(null, getInfo);
        File queue = new File(GlossomAdsFileBasedQueue.getInstance("event", null, null).getFilePath());
        await(() -> queue.isFile() && read(queue).contains("ad_load"));
        assertTrue(requests("/event/").isEmpty());
        // Resuming flushes the queue: exactly one ad_load request arrives, and it carries app_id
        // core_app.
        GlossomAdsEventTracker.INSTANCE.onResume();
        await(() -> requests("/event/ad_load").size() == 1);
        assertEquals("core_app", bodies("/event/ad_load").get(0).getString("app_id"));

        // The first video_error post gets a 500 reply. The event is sent again once the status is
        // back to 200, so the server sees two posts, and the second carries error_code 3 under
        // event.ext.
        server.status("/event/video_error", 500);
        AdfurikunEventTracker.INSTANCE.sendVideoError(null, "6019", new EventErrorInfo("play_error", 3, "boom"), getInfo, "lookup-1");
        await(() -> requests("/event/video_error").size() == 1);
        server.status("/event/video_error", 200);
        await(() -> requests("/event/video_error").size() == 2);
        JSONObject ext = bodies("/event/video_error").get(1).getJSONObject("event").getJSONObject("ext");
        assertEquals(3, ext.getInt("error_code"));

        File saved = new File(app.getCacheDir(), "core_saved.q"); // a queue saved by an earlier run
        // The file holds one saved entry: a JSON object followed by the marker the queue file
        // uses.
        Files.write(saved.toPath(), "{\"a\":1}#ADFURIKUN_EVENT_QUEUE".getBytes());
        GlossomAdsFileBasedQueue restored = GlossomAdsFileBasedQueue.getInstance("core_saved", app, new Handler(getMainLooper()));
        restored.add(new JSONObject("{\"b\":2}")); // before the posted restore has run
        // Running the posted restore puts the saved entry beside the one added before it, giving
        // 2. The saved entry stays in the file.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, restored.size());
        assertTrue(read(saved).contains("{\"a\":1}"));
    }

    private static String read(File file) {
        try {
            // Any read error, such as a file that does not exist yet, yields an empty string, so
            // await conditions can poll before the file appears.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void debugLogIsSentInChunksOnceTheConfigEnablesIt() throws Exception {
        // Each line is 26 bytes, so the five come to 130 bytes without separators. They cannot fit
        // one 120-byte chunk, and three uploads are expected.
        for (int i = 0; i < 5; i++) AdfurikunDebugLogEventManager.INSTANCE.addDebugLogEvent("core_app", "line-" + i + "-abcdefghijklmnopqrs");
        fetch("core_app");
        // Moving the looper 10 s lets the delayed upload work run after the config turns it on.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> requests("/event/debug").size() == 3);
        StringBuilder all = new StringBuilder();
        for (JSONObject body : bodies("/event/debug")) {
            String log = body.getJSONObject("event").getJSONObject("ext").getString("log");
            assertTrue(log.getBytes().length <= 120);
            all.append(log);
        }
        for (int i = 0; i < 5; i++) assertTrue(all.toString().contains("line-" + i));

        fetch("core_reward"); // a config without the debug event turns the upload off and ends its thread
        // The upload thread is found by name among all live threads. The wait ends only when no
        // thread with that name remains.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AdfurikunDebugLogEventManager")));
    }

    @Test
    public void debugSwitchesAreReadByTheEventPath() throws Exception {
        // With the force switch on, fetching core_app's config brings one severe post, and ad_fill
        // is still sent as usual.
        AdfurikunDebugUtility.forceSendEvent();
        GetInfo getInfo = fetch("core_app");
        await(() -> requests("/event/severe").size() == 1);
        AdfurikunEventTracker.INSTANCE.sendAdFill(null, getInfo);
        await(() -> requests("/event/ad_fill").size() == 1);

        // The same map is passed twice, first with a non-numeric value and then with 2. The second
        // severe body must carry 6019 as the number 2.
        HashMap<String, String> plugin = new HashMap<>();
        plugin.put("6019", "not a number");
        AdfurikunDebugUtility.setAdNetworkInformationToPlugin("core_app", plugin);
        plugin.put("6019", "2");
        AdfurikunDebugUtility.setAdNetworkInformationToPlugin("core_app", plugin);
        await(() -> requests("/event/severe").size() == 2);
        assertEquals(2, bodies("/event/severe").get(1).getJSONObject("adnetwork_information").getInt("6019"));

        prepared("core_reward", Robolectric.buildActivity(Activity.class).setup().get()); // the mediator's config has arrived
        AdfurikunDebugUtility.forceSendEvent();
        // Once a mediator has loaded, the forced severe post names its app id, core_reward, not
        // core_app.
        await(() -> requests("/event/severe").size() == 3);
        assertEquals("core_reward", bodies("/event/severe").get(2).getString("app_id"));

        // After forceStop, ad_fill is not sent again, since its count stays 1. ad_load still goes
        // out, but without adnetwork_information.
        AdfurikunDebugUtility.forceStop();
        AdfurikunEventTracker.INSTANCE.sendAdFill(null, getInfo);
        AdfurikunEventTracker.INSTANCE.sendAdLoad(null, getInfo);
        await(() -> requests("/event/ad_load").size() == 1);
        assertEquals(1, requests("/event/ad_fill").size());
        assertFalse(bodies("/event/ad_load").get(0).has("adnetwork_information"));
    }

    @Test
    public void playedPointOfAPlayIsSentBeforeTheNextPlayOrAtTheNextStart() throws Exception {
        // The first play runs for 300 ms of real time, and then the host goes to the background
        // and back. No info event may be sent before the next play.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        prepared("core_reward", activity.get()).play();
        Thread.sleep(300);
        activity.pause();
        activity.resume();
        assertTrue(requests("/event/info").isEmpty());
        prepared("core_reward", activity.get()).play();
        await(() -> requests("/event/info").size() == 1);
        JSONObject ext = bodies("/event/info").get(0).getJSONObject("event").getJSONObject("ext");
        assertEquals("played_point", ext.getString("information_type"));
        JSONArray information = ext.getJSONArray("information");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < information.length(); i++) keys.append(information.getJSONObject(i).getString("key")).append(' ');
        // The keys must start with start_time and played_point_0 and end with background,
        // foreground, foreground.
        assertTrue(keys.toString(), keys.toString().matches("start_time played_point_0 .*background foreground foreground "));

        java.lang.reflect.Field appContext = AdfurikunSdk.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null); // as in a new run, whose start sends the measurement held from the second play
        AdfurikunSdk.INSTANCE.init(app);
        await(() -> requests("/event/info").size() == 2);
    }

    @Test
    public void networkMonitoringStartsUnlessTheSdkIsBelowTheMinimumVersion() throws Exception {
        fetch("core_newer");
        assertTrue(AdfNetworkMonitoring.initializeCalls.isEmpty());
        // Running setUp again clears the static flag and the recorded calls, so the second fetch
        // in this test may start monitoring.
        setUp();
        fetch("core_app");
        // The recorded call joins the app id, tracking id and version string with spaces.
        assertEquals("core_app track-1 3.19.0", AdfNetworkMonitoring.initializeCalls.get(0));
    }

    @Test
    public void inHouseContentIsDownloadedAndCacheKeptInLimitsOldestFirst() throws Exception {
        File dir = new File(app.getFilesDir(), "adfurikun/rewardad");
        assertTrue(dir.mkdirs());
        for (String name : new String[] {"a", "b", "c"}) Files.write(new File(dir, name).toPath(), name.getBytes());
        File[] listed = dir.listFiles();
        // Times of 3,000,000, 2,000,000 and 1,000,000 ms make listed[2] the oldest file.
        for (int i = 0; i < 3; i++) assertTrue(listed[i].setLastModified(1_000_000L * (3 - i))); // the last listed is the oldest
        // Free space is set high here, so at init only the file count can trim the cache.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        ArrayBlockingQueue<AdfurikunAdDownloadManager.Response> responses = new ArrayBlockingQueue<>(1);
        AdfurikunAdDownloadManager manager = new AdfurikunAdDownloadManager(true);
        // init with 1 and 2 trims the three files to two, deleting the oldest, listed[2].
        manager.init(responses::add, 1, 2);
        assertFalse(listed[2].exists());
        assertEquals(2, dir.listFiles().length);

        // The first download succeeds and its file heads getPrepareAdList. The same URL again must
        // report cached.
        manager.startDownload(server.url() + "/inhouse/one.txt?v=2");
        AdfurikunAdDownloadManager.Response response = responses.poll(5, TimeUnit.SECONDS);
        assertTrue(response.isSuccess());
        assertEquals("in-house content one\n", read(manager.getPrepareAdList().get(0)));
        manager.startDownload(server.url() + "/inhouse/one.txt?v=2");
        assertTrue(responses.poll(5, TimeUnit.SECONDS).isCached());
        manager.startDownload(server.url() + "/inhouse/lp"); // no extension in its path
        assertTrue(responses.poll(5, TimeUnit.SECONDS).isSuccess());

        // A one-connection local socket claims a Content-Length of 100 but sends only the 7 bytes
        // of partial. It then closes with linger 0, which resets the connection. The download must
        // fail and leave isDownloaded false.
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = dropping.accept()) { // sends part of the body, then the connection drops
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npartial".getBytes());
                    Thread.sleep(300);
                    socket.setSoLinger(true, 0);
                } catch (Exception e) { }
            }).start();
            manager.startDownload("http://127.0.0.1:" + dropping.getLocalPort() + "/inhouse/three.txt");
            assertFalse(responses.poll(5, TimeUnit.SECONDS).isSuccess());
            assertFalse(manager.isDownloaded());
        }

        AdfurikunAdDownloadManager cacheMode = new AdfurikunAdDownloadManager(false);
        cacheMode.init(responses::add, 1, 2);
        cacheMode.startDownload(server.url() + "/inhouse/one.txt");
        assertTrue(responses.poll(5, TimeUnit.SECONDS).isSuccess());
        new AdfurikunAdDownloadManager(false).init(null, 1, 2); // the next load in cache mode
        // The cache-mode manager stays marked as downloaded after another cache-mode manager runs
        // init.
        assertTrue(cacheMode.isDownloaded());

        // Free space drops to 10 blocks, so after this download only one file remains, holding
        // two.txt's content.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 10, 10);
        manager.startDownload(server.url() + "/inhouse/two.txt");
        assertTrue(responses.poll(5, TimeUnit.SECONDS).isSuccess());
        assertEquals(1, dir.listFiles().length);
        assertEquals("in-house content two\n", read(dir.listFiles()[0]));
    }
}
