/*
 * Loads and plays rewarded ads through five networks, and interstitial ads through IronSource,
 * recording each listener callback as a string. setUp gets the shared server and a fresh activity.
 * loadAndPlay clears the record, loads the ad, runs the looper until the first notice, plays only
 * if the ad is prepared, then runs the looper until four notices have arrived. It returns a copy
 * that is compared with played(key). The tap test reaches the Tapjoy placement's listener through
 * the field helper from RewardMintegralNendVungleTest to simulate a click, and it finishes the
 * activity before a Fyber play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper.getMainLooper
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SharedServer
import java.time.Duration

/** Rewarded and interstitial video through AdColony, AMoAd, Fyber, IronSource and Tapjoy, from the public entries. */
@RunWith(RobolectricTestRunner::class)
class RewardNetworksTest {
    private lateinit var activity: Activity
    private val events = ArrayList<String>()

    private val listener = object : AdfurikunMovieRewardListener() {
        override fun onPrepareSuccess(isManualMode: Boolean) { events += "prepared" }
        override fun onPrepareFailure(error: AdfurikunMovieError?) { events += "failed ${error?.errorType}" }
        override fun onStartPlaying(data: MovieRewardData) { events += "start ${data.adnetworkKey}" }
        override fun onFinishedPlaying(data: MovieRewardData) { events += "finish ${data.adnetworkKey}" }
        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) { events += "play failed" }
        override fun onAdClose(data: MovieRewardData) { events += "close ${data.adnetworkKey}" }
    }

    @Before
    fun setUp() {
        SharedServer.get()
        // A new activity for every test matters because the tap test finishes its activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Runs the main looper (and its delayed tasks) until the listener has heard [count] notices; the config comes over HTTP. */
    private fun idleUntil(count: Int) {
        // The loop runs at most 200 rounds of 20 ms sleep plus 100 ms of looper time, about 4 s of
        // wall time and 20 s of looper time. On timeout it returns without failing, so a short
        // list only shows up in the caller's assertion.
        for (i in 0 until 200) {
            if (events.size >= count) return
            Thread.sleep(20)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun loadAndPlay(reward: AdfurikunMovieReward): List<String> {
        events.clear()
        reward.setAdfurikunMovieRewardListener(listener)
        reward.load()
        idleUntil(1)
        // If the load failed, play is skipped and the list holds only the failure notice, so the
        // comparison in the caller fails.
        if (reward.isPrepared()) reward.play()
        idleUntil(4)
        // A copy is returned because the next call clears the shared list.
        return ArrayList(events)
    }

    private fun played(key: String) = listOf("prepared", "start $key", "finish $key", "close $key")

    @Test
    fun rewardedViaEachNetwork() {
        // The map key serves both as the app id suffix and as the assertion message, so a failure
        // names its network.
        mapOf("adcolony" to "6002", "amoad" to "6010", "fyber" to "6140", "ironsource" to "6110", "tapjoy" to "6130").forEach { (network, key) ->
            assertEquals(network, played(key), loadAndPlay(AdfurikunMovieReward("reward_$network", activity)))
        }
    }

    @Test
    fun interstitialViaIronSource() {
        assertEquals(played("6110"), loadAndPlay(AdfurikunMovieInterstitial("reward_ironsource", activity)))
    }

    /** A tap on the Tapjoy content leaves it playing to its end; a Fyber ad that cannot show tells the app. */
    @Test
    fun tapOnTapjoyKeepsPlayingAndFyberDisplayErrorReachesTheApp() {
        val tapjoy = AdfurikunMovieReward("reward_tapjoy", activity).apply { setAdfurikunMovieRewardListener(listener); load() }
        idleUntil(1)
        tapjoy.play()
        // The mediator must hold one worker, whose placement field is a TJPlacement. The stored
        // TJPlacementListener gets onClick directly, as a tap would deliver it.
        val placement = field((field(field(tapjoy, "mediator")!!, "workers") as List<*>).single()!!, "placement") as TJPlacement
        (field(placement, "listener") as TJPlacementListener).onClick(placement)
        // The listener has no click callback, so four notices still means the ad ran through
        // finish and close after the tap.
        idleUntil(4)
        assertEquals(played("6130"), events)
        events.clear()
        val fyber = AdfurikunMovieReward("reward_fyber", activity).apply { setAdfurikunMovieRewardListener(listener); load() }
        idleUntil(1)
        // The host activity is finished before play, and only after that does the Fyber ad fail to
        // show.
        activity.finish()
        fyber.play()
        // Exactly two notices are expected: prepared, then the playback failure, with no start,
        // finish or close.
        idleUntil(2)
        assertEquals(listOf("prepared", "play failed"), events)
    }

    /** Each worker's missing or blank params keep it from loading; the mediator goes on down the waterfall. */
    @Test
    fun blankParamsPassOnToTheNextNetwork() {
        // The reward_blank config must end at Fyber, 6140, with a normal play of that network.
        assertEquals(played("6140"), loadAndPlay(AdfurikunMovieReward("reward_blank", activity)))
    }
}
