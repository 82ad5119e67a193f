/*
 * Starts a local server on the data directory, points the endpoint properties at it, then drives
 * ExampleActivity until it reports done or 30 seconds pass. It prints the log lines and fails if
 * any step is left.
 */
package jp.tjkapp.adfurikunsdk.example

import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

/** Runs ExampleActivity under Robolectric against the stand-in server on stubs/standin/data and prints its log lines. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = StandInServer.start(File("stubs/standin/data"))
        // Set before the activity is built, so they are in place when onCreate starts the first
        // step.
        System.setProperty("adfurikun.server", server.url())
        System.setProperty("belvevo.rewarded.endpoint", server.url() + "/belvevo/reward.json")
        System.setProperty("belvevo.ad.endpoint", server.url() + "/belvevo/ad.html")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 30000
        // Each pass sleeps 20 ms of real time, then advances the paused main looper by 100 ms so
        // that posted callbacks run.
        while (!activity.done && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        server.stop()
        ShadowLog.getLogsForTag(ExampleActivity.TAG).forEach { println(it.msg) }
        assertTrue("not every format reported within 30 s", activity.done)
    }
}
