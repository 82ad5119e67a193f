/*
 * Drives rewarded and interstitial ads from the app's public entries against the shared server,
 * turning each listener callback into a short string in one list. The load helper clears the list,
 * attaches the listener, starts the load and runs the main looper until the first notice arrives
 * or five seconds pass. playAll then plays the ad and compares the whole list with the expected
 * prepared, start, finish and close order. The Vungle pass reads the mediator's only worker by
 * reflection to check its mute setting. The failure test reads the error that onPrepareFailure
 * stores.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper.getMainLooper
import com.vungle.warren.AdConfig
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SharedServer

/** Rewarded and interstitial video through the public entries, with configs from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RewardMintegralNendVungleTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()
    /**
     * Only onPrepareFailure sets this, and nothing clears it between loads, so it holds the latest
     * failure for the per-network checks.
     */
    private var error: AdfurikunMovieError? = null

    /**
     * For playback callbacks the string carries the ad network key, so one list comparison checks
     * both the order of events and the network that served the ad.
     */
    private val listener = object : AdfurikunMovieRewardListener() {
        override fun onPrepareSuccess(isManualMode: Boolean) { events += "prepared" }
        override fun onPrepareFailure(error: AdfurikunMovieError?) { events += "failed ${error?.errorType}"; this@RewardMintegralNendVungleTest.error = error }
        override fun onStartPlaying(data: MovieRewardData) { events += "start ${data.adnetworkKey}" }
        override fun onFinishedPlaying(data: MovieRewardData) { events += "finish ${data.adnetworkKey}" }
        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) { events += "play failed" }
        override fun onAdClose(data: MovieRewardData) { events += "close ${data.adnetworkKey}" }
    }

    /**
     * soundStatus is set on the AdfurikunMovieOptions object, not on a test instance, so without
     * this reset the DISABLE value from one test would carry into later ones.
     */
    @After
    fun resetSound() { AdfurikunMovieOptions.soundStatus = null }

    /** Loads until the mediator answers: the config comes over HTTP, Vungle retries its load 3 s after init. */
    private fun <T : AdfurikunMovieReward> load(entry: T): T {
        SharedServer.get()
        // Clearing first makes the wait below stop on this load's first notice rather than on one
        // left over from the previous ad.
        events.clear()
        entry.setAdfurikunMovieRewardListener(listener)
        entry.load()
        val end = System.currentTimeMillis() + 5000
        // Each pass sleeps 50 ms of real time so the HTTP work can finish, then moves the looper
        // clock one second so delayed tasks such as the 3 s retry can fire. The loop ends on any
        // notice, success or failure.
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        return entry
    }

    private fun playAll(entry: AdfurikunMovieReward, key: String) {
        assertTrue(entry.isPrepared())
        entry.play()
        // The expected list assumes that play, start, finish and close all come from tasks this
        // single idle runs.
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("prepared", "start $key", "finish $key", "close $key"), events)
    }

    @Test
    fun rewardedViaMintegralNendVungle() {
        AdfurikunMovieOptions.soundStatus = AdfurikunSdk.Sound.DISABLE
        // The Vungle app id is listed twice, so a second load and play after a finished one must
        // also produce the full sequence.
        for ((appId, key) in listOf("reward_mintegral" to "6120", "reward_nend" to "6009", "reward_vungle" to "6006", "reward_vungle" to "6006")) {
            val reward = load(AdfurikunMovieReward(appId, activity))
            playAll(reward, key)
            if (key == "6006") {
                // single() throws unless the mediator holds exactly one worker. The check expects
                // the DISABLE sound status set above to show up as a muted AdConfig.
                val worker = (field(field(reward, "mediator")!!, "workers") as List<*>).single()!!
                assertTrue((field(worker, "adConfig") as AdConfig).isMuted)
            }
        }
    }

    @Test
    fun interstitialViaMintegralAndNend() {
        for ((appId, key) in listOf("reward_mintegral" to "6120", "reward_nend" to "6009")) {
            playAll(load(AdfurikunMovieInterstitial(appId, activity)), key)
        }
    }

    /** Blank or non-numeric ids are skipped by the workers' checks; nend's load error for spot 0 reaches the mediator. */
    @Test
    fun checkedIdsAndLoadErrorReachTheMediator() {
        load(AdfurikunMovieReward("reward_failures", activity))
        assertEquals(listOf("failed NO_AD"), events)
        // The list has exactly one entry, network 6082 with code 400, so ids dropped by the checks
        // add nothing to it.
        assertEquals(listOf("6082 400"), error!!.adNetworkErrors!!.map { "${it.adNetworkKey} ${it.errorCode}" })
    }
}

/** A private field of the SDK's own objects, read by the tests that reach a worker behind a public entry. */
internal fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
