/*
 * Drives AdfurikunAppOpenAd through a Robolectric activity. Each test builds an ad for an
 * "appopen_" config, loads it, and idles the main looper until the listener has logged enough
 * events. The listener built in load turns every callback into a short string in events and keeps
 * each prepare-failure error in errors, so assertions can compare ordered event lists. loadAndPlay
 * chains load, await and play, then checks that the first three events are prepared, start and
 * close for the expected network key. setUp must run first: it saves the default locale and forces
 * Japanese, and tearDown restores the saved one.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SharedServer;

/** App-open ads from AdfurikunAppOpenAd, with configs stubs/standin/data/getinfo/appopen_*.json. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunAppOpenAdTest {
    /**
     * Listener log in call order, e.g. "prepared", "start 6019", "close 6019"; tests clear it
     * between ads that share one test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Errors from onPrepareFailure, in the same order as their "failed" entries in events.
     */
    private final List<AdfurikunMovieError> errors = new ArrayList<>();
    private Activity activity;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        SharedServer.get();
        locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void playsViaAdMob() throws Exception {
        AdfurikunAppOpenAd ad = loadAndPlay("admob", "6019");
        ad.destroy();
        // After destroy, no thread named adfurikun_app_open_ads may be left; getAllStackTraces
        // lists only live threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("adfurikun_app_open_ads")));
    }

    @Test
    public void playsViaMintegralInItsActivity() throws Exception {
        AdfurikunAppOpenAd ad = load("mintegral", 3000);
        // play is called only once "prepared" has been logged.
        await(1);
        ad.play(activity);
        // Idling lets play start its activity; the shadow then hands back that intent, which must
        // target AdfurikunAppOpenAdActivity.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdfurikunAppOpenAdActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the intent shows the ad; await(3) then expects its start and
        // close events.
        Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class, started).setup();
        await(3);
        assertEquals(List.of("prepared", "start 6120", "close 6120"), events);
        // started again with no worker left (as after the app's process was restored): it closes itself
        assertTrue(Robolectric.buildActivity(AdfurikunAppOpenAdActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void playsViaPangle() throws Exception {
        loadAndPlay("pangle", "6017");
    }

    @Test
    public void deliveryModesPickNetworksInOrder() throws Exception {
        loadAndPlay("waterfall", "6019");
        // Cleared so that loadAndPlay's subList(0, 3) check sees only the next ad's events.
        events.clear();
        loadAndPlay("hybrid", "6017");
        events.clear();
        loadAndPlay("random", "6017");
    }

    @Test
    public void failsWithEachNetworksErrorWhenNoneFills() throws Exception {
        load("nofill", 3000);
        await(1);
        assertEquals(List.of("failed NO_AD"), events);
        List<String> keys = new ArrayList<>();
        // Each AdNetworkError becomes "key code", so the expected list fixes both the order in
        // which the networks were tried and each code, e.g. 6017 with 40006.
        for (AdNetworkError e : errors.get(0).getAdNetworkErrors()) keys.add(e.getAdNetworkKey() + " " + e.getErrorCode());
        assertEquals(List.of("6019 " + com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST, "6120 1", "6017 40006"), keys);
    }

    @Test
    public void failsPastTimeoutAndAnswersLoadingWhileLoading() throws Exception {
        // A 1 ms timeout: the load must end in failed NO_AD and not in prepared.
        load("timeout", 1);
        await(1);
        assertEquals(List.of("failed NO_AD"), events);
        events.clear();
        AdfurikunAppOpenAd ad = load("admob", 3000);
        // A second load while the first is still pending is answered with failed LOADING before
        // the first load's prepared arrives.
        ad.load(3000);
        await(2);
        assertEquals(List.of("failed LOADING", "prepared"), events);
    }

    @Test
    public void playbackLimitsRefuseLoads() throws Exception {
        AdfurikunAppOpenAd ad = loadAndPlay("limits", "6019");
        // Of these two loads made right after a play, one must be refused with the interval
        // failure and the other must prepare, so await(5) waits for both.
        ad.load(3000);
        ad.load(3000);
        await(5);
        ad.play(activity);
        await(7);
        // A load after the second play must be refused with PLAYBACK_FREQUENCY_FAILURE, which is
        // the eighth event.
        ad.load(3000);
        await(8);
        // subList(3, 8) skips the first play's three events, which loadAndPlay has already
        // checked.
        assertEquals(List.of("failed PLAYBACK_FREQUENCY_INTERVAL_FAILURE", "prepared", "start 6019", "close 6019",
                "failed PLAYBACK_FREQUENCY_FAILURE"), events.subList(3, 8));
    }

    private AdfurikunAppOpenAd load(String app, long timeoutMs) {
        AdfurikunAppOpenAd ad = new AdfurikunAppOpenAd("appopen_" + app, activity);
        ad.setAdfurikunAppOpenAdListener(new AdfurikunAppOpenAdListener() {
            @Override public void onPrepareSuccess(String appId) { events.add("prepared"); }
            @Override public void onPrepareFailure(String appId, AdfurikunMovieError error) {
                errors.add(error);
                events.add("failed " + error.getErrorType());
            }
            @Override public void onStartPlaying(AppOpenAdData data) { events.add("start " + data.getAdnetworkKey()); }
            @Override public void onFailedPlaying(AppOpenAdData data, AdfurikunMovieError error) { events.add("play failed"); }
            @Override public void onAdClose(AppOpenAdData data) { events.add("close " + data.getAdnetworkKey()); }
        });
        // initialize(null) comes before load; the timeout is in milliseconds and is 3000 in most
        // tests.
        ad.initialize(null);
        ad.load(timeoutMs);
        return ad;
    }

    private AdfurikunAppOpenAd loadAndPlay(String app, String adNetworkKey) throws InterruptedException {
        AdfurikunAppOpenAd ad = load(app, 3000);
        await(1);
        ad.play(activity);
        await(3);
        assertEquals(List.of("prepared", "start " + adNetworkKey, "close " + adNetworkKey), events.subList(0, 3));
        return ad;
    }

    private void await(int count) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep, about 5 s, idling the main looper each time so that
        // posted callbacks run; the loop stops early once count events exist.
        for (int i = 0; i < 250 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // The count must be exact, so an extra event that arrived early also fails the test.
        assertEquals(count, events.size());
    }
}
