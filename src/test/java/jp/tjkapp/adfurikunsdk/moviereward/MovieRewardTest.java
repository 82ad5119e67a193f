/*
 * Exercises rewarded and interstitial video under Robolectric: AdfurikunMovieReward and
 * AdfurikunMovieInterstitial with a Recorder listener, and the AdfurikunMaxReward adapter with
 * recording Max listeners. Each test loads through loaded, which waits for the first event and
 * requires it to be prepared. It then plays through played, which idles the main looper and
 * returns the intent started from the Host activity. The in-house, Belvevo and interstitial
 * screens are then driven to their close, and the ordered event strings are compared. setUp gives
 * the package a version name and builds the Host before any test runs.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import standin.SharedServer;

@RunWith(RobolectricTestRunner.class)
public class MovieRewardTest {
    // Robolectric gives activities a non-visual base context, whose getDisplay() throws; a device gives the window's display.
    public static class Host extends Activity {
        @Override public Display getDisplay() { return getWindowManager().getDefaultDisplay(); }
    }

    /**
     * Turns each listener callback into a string in events, e.g. "start 9998"; each test instance
     * has its own Recorder.
     */
    static final class Recorder extends AdfurikunMovieRewardListener {
        final List<String> events = new ArrayList<>();
        @Override public void onPrepareSuccess(boolean isManualMode) { events.add("prepared"); }
        @Override public void onPrepareFailure(AdfurikunMovieError error) { events.add("failed " + error.getErrorType()); }
        @Override public void onStartPlaying(MovieRewardData data) { events.add("start " + data.getAdnetworkKey()); }
        @Override public void onFinishedPlaying(MovieRewardData data) { events.add("finish " + data.getAdnetworkKey()); }
        @Override public void onFailedPlaying(MovieRewardData data, AdfurikunMovieError error) { events.add("play failed"); }
        @Override public void onAdClose(MovieRewardData data) { events.add("close " + data.getAdnetworkKey()); }
    }

    private final Recorder recorder = new Recorder();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        SharedServer.get();
        android.content.Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms of main-looper time plus a 10 ms real sleep, so that work on
        // other threads can post back; the condition is checked again afterwards, so a timeout
        // fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private AdfurikunMovieReward loaded(AdfurikunMovieReward reward) throws InterruptedException {
        reward.setAdfurikunMovieRewardListener(recorder);
        reward.load();
        // Waits for any event, then requires the first one to be prepared and isPrepared to agree.
        await(() -> !recorder.events.isEmpty());
        assertEquals("prepared", recorder.events.get(0));
        assertTrue(reward.isPrepared());
        return reward;
    }

    private Intent played(AdfurikunMovieReward reward) {
        reward.play();
        // Idling lets play post its startActivity; if nothing was started the intent is null, and
        // the callers then fail on getComponent.
        shadowOf(getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivity();
    }

    /** Shows the in-house ad that the intent starts and closes it once it has finished. */
    private static void watchInHouseAd(Intent intent) throws InterruptedException {
        assertEquals(AdfurikunRewardAd.class.getName(), intent.getComponent().getClassName());
        ActivityController<AdfurikunRewardAd> ad = Robolectric.buildActivity(AdfurikunRewardAd.class, intent).setup();
        View close = ad.get().findViewById(android.R.id.closeButton);
        // Polls until the close button found by android.R.id.closeButton is visible, which here
        // marks the end of playback.
        await(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        shadowOf(getMainLooper()).idle();
        // Clicking close must finish the activity.
        assertTrue(ad.get().isFinishing());
    }

    private void allowInHouseCache() {
        // a device has free space; Robolectric's StatFs reports none, and the download manager would drop the cache
        AdfurikunSdk.init(host);
        // Total, free and available block counts are all 100000 for the SDK's files path, which is
        // known only after init.
        ShadowStatFs.registerStats(AdfurikunSdk.INSTANCE.getAppInfo().getFilesPath(), 100000, 100000, 100000);
    }

    @Test
    public void inHouseVideoPlaysThroughItsActivityOncePerFrequency() throws Exception {
        allowInHouseCache();
        AdfurikunMovieReward reward = new AdfurikunMovieReward("reward_inhouse", host);
        // The first round gives prepared, start, finish and close for 9998.
        watchInHouseAd(played(loaded(reward)));
        reward.load(); // past the config's playback_frequency of 1
        // The fifth event must be failed NO_AD once the frequency is used up.
        await(() -> recorder.events.size() == 5);
        assertEquals(Arrays.asList("prepared", "start 9998", "finish 9998", "close 9998", "failed NO_AD"), recorder.events);
    }

    @Test
    public void configWithNoUsableNetworkFailsPrepare() throws Exception {
        AdfurikunMovieReward reward = new AdfurikunMovieReward("reward_none", host);
        reward.setAdfurikunMovieRewardListener(recorder);
        reward.load();
        await(() -> !recorder.events.isEmpty());
        // No prepared event at all: only failed NO_AD.
        assertEquals(Arrays.asList("failed NO_AD"), recorder.events);
    }

    @Test
    public void belvevoRewardPlaysThrough() throws Exception {
        Intent intent = played(loaded(new AdfurikunMovieReward("reward_belvevo", host)));
        assertEquals(BelvevoRewardedAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BelvevoRewardedAdActivity> player = Robolectric.buildActivity(BelvevoRewardedAdActivity.class, intent).setup();
        await(() -> recorder.events.contains("finish 6150"));
        player.get().findViewById(net.belvevo.sdk.rewardedad.R.id.close_button).performClick();
        // After the finish, the close button is clicked and the host receives the player's result
        // code as if the activity had returned it; close 6150 is awaited next.
        shadowOf(host).receiveResult(intent, shadowOf(player.get()).getResultCode(), null);
        await(() -> recorder.events.size() == 4);
        assertEquals(Arrays.asList("prepared", "start 6150", "finish 6150", "close 6150"), recorder.events);
    }

    @Test
    public void interstitialTwinPlaysBelvevoInterstitial() throws Exception {
        played(loaded(new AdfurikunMovieInterstitial("inter_belvevo", host)));
        ViewGroup content = host.findViewById(android.R.id.content);
        // The interstitial is expected as the last child of the content frame, and its ImageButton
        // children are clicked to close it.
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof ImageButton) banner.getChildAt(i).performClick();
        }
        await(() -> recorder.events.size() == 4);
        assertEquals(Arrays.asList("prepared", "start 6151", "finish 6151", "close 6151"), recorder.events);
    }

    private static MaxAdapterResponseParameters placement(String id) {
        // Only the placement id, which serves as the app id, and empty local extras are answered
        // here.
        return new MaxAdapterResponseParameters() {
            @Override public String getThirdPartyAdPlacementId() { return id; }
            @Override public Map<String, Object> getLocalExtraParameters() { return Collections.emptyMap(); }
        };
    }

    private static MaxRewardedAdapterListener maxListener(List<String> calls) {
        // Logs each callback in order into the given list, with load failures by their message.
        return new MaxRewardedAdapterListener() {
            @Override public void onRewardedAdLoaded() { calls.add("loaded"); }
            @Override public void onRewardedAdLoadFailed(MaxAdapterError e) { calls.add("load failed " + e.getErrorMessage()); }
            @Override public void onRewardedAdDisplayed() { calls.add("displayed"); }
            @Override public void onRewardedAdDisplayFailed(MaxAdapterError e) { calls.add("display failed"); }
            @Override public void onRewardedAdVideoStarted() { calls.add("started"); }
            @Override public void onRewardedAdVideoCompleted() { calls.add("completed"); }
            @Override public void onUserRewarded(MaxReward reward) { calls.add("rewarded"); }
            @Override public void onRewardedAdHidden() { calls.add("hidden"); }
        };
    }

    @Test
    public void maxAdapterRelaysTheRewardedVideo() throws Exception {
        allowInHouseCache();
        List<String> calls = new ArrayList<>();
        AdfurikunMaxReward adapter = new AdfurikunMaxReward(AppLovinSdk.getInstance(host));
        adapter.initialize(null, host, (status, message) -> calls.add(status.name()));
        adapter.loadRewardedAd(placement("reward_inhouse"), host, maxListener(calls));
        // This show comes before the load has finished, so the listener gets load failed "Ad Not
        // Ready".
        adapter.showRewardedAd(placement("reward_inhouse"), host, maxListener(calls));
        await(() -> calls.contains("loaded"));
        // The second show, after loaded, starts the in-house activity that is watched below.
        adapter.showRewardedAd(placement("reward_inhouse"), host, maxListener(calls));
        shadowOf(getMainLooper()).idle();
        watchInHouseAd(shadowOf(host).getNextStartedActivity());
        // Expected order: the initialize status, the early show's refusal, the load, then the play
        // callbacks from started to hidden.
        assertEquals(Arrays.asList("INITIALIZED_SUCCESS", "load failed Ad Not Ready", "loaded",
                "started", "displayed", "completed", "rewarded", "hidden"), calls);
    }

    @Test
    public void maxAdapterTellsFailedLoadsToTheLatestListener() throws Exception {
        List<String> first = new ArrayList<>();
        List<String> latest = new ArrayList<>();
        AdfurikunMaxReward adapter = new AdfurikunMaxReward(AppLovinSdk.getInstance(host));
        // A blank placement id must fail with Bad Request on this first listener, while the config
        // with no usable network fails with Internal Error on the latest one; each failure stays
        // with its own listener.
        adapter.loadRewardedAd(placement(" "), host, maxListener(first));
        adapter.loadRewardedAd(placement("reward_none"), host, maxListener(latest));
        // Waits only on the latest listener; the first one's failure must already be logged by
        // then.
        await(() -> !latest.isEmpty());
        assertEquals(Arrays.asList("load failed Bad Request"), first);
        assertEquals(Arrays.asList("load failed Internal Error"), latest);
    }
}
