/*
 * Holds process-wide SDK state: the application context, a weak reference to the current activity
 * and a shared main-thread handler. init takes effect once per application. Its first call
 * registers activity lifecycle callbacks that keep the current activity up to date and forward
 * resume and pause to the event tracker and the played-point measurement. The context getters
 * return null until init has run with a non-null context.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

object AdfurikunSdk {
    const val VERSION = "3.19.0"

    enum class Sound { DEFAULT, ENABLE, DISABLE }

    class AppInfo(private val context: Context) {
        fun getFilesPath(): String? = context.filesDir?.absolutePath
        fun getCachePath(): String? = context.cacheDir?.absolutePath
    }

    private var appContext: Context? = null
    /**
     * Held weakly so the SDK does not keep an activity alive. onActivityDestroyed also clears it
     * when the destroyed activity is the current one.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var mainThreadHandler: Handler? = null

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = setActivity(activity)
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            setActivity(activity)
            GlossomAdsEventTracker.onResume()
            AdfurikunPlayedPoint.setForeground(activity.javaClass.name)
        }
        override fun onActivityPaused(activity: Activity) {
            GlossomAdsEventTracker.onPause()
            AdfurikunPlayedPoint.setBackground(activity.javaClass.name)
        }
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity?.get() == activity) currentActivity = null
        }
    }

    /** Keeps the app context, follows the app's activities, starts event delivery and sends a played-point measurement held from an earlier run; later calls for the same app change nothing. */
    @JvmStatic
    fun init(context: Context?) {
        context ?: return
        // An activity passed in becomes the current one even on repeat calls, because this runs
        // before the early return below.
        if (context is Activity) setActivity(context)
        val app = context.applicationContext
        // Compared by identity, so repeat calls with any context of the same app return here.
        // Callbacks are therefore registered, and the tracker started, only once.
        if (appContext === app) return
        appContext = app
        (app as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        GlossomAdsEventTracker.initialize()
        AdfurikunPlayedPoint.sendPlayedPoint(false)
    }

    /** Initialisation from an adapter that holds only an activity. */
    @JvmStatic
    fun initLocal(activity: Activity?) = init(activity)

    @JvmStatic
    fun getVersion(): String = VERSION

    fun getAppContext(): Context? = appContext

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    fun getCurrentActivityName(): String? = getCurrentActivity()?.javaClass?.name

    fun setActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    /**
     * Created on first use and reused afterwards.
     */
    fun getMainThreadHandler(): Handler? = mainThreadHandler ?: Handler(Looper.getMainLooper()).also { mainThreadHandler = it }

    /**
     * A delay of 0 still posts the task, so it runs later on the main thread even when called from
     * that thread.
     */
    fun runOnMainThread(task: Runnable, delayMs: Long = 0L) {
        getMainThreadHandler()?.postDelayed(task, delayMs)
    }

    /** The ad networks' test mode; nothing in the SDK turns it on. */
    fun isAdNetworkTestMode(): Boolean = false

    fun isConnected(): Boolean = GlossomAdsUtils.isConnected(appContext)

    fun getConnectivityManager(): ConnectivityManager? =
        appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    fun getAppInfo(): AppInfo? = appContext?.let { AppInfo(it) }

    fun getFilePreferences(): SharedPreferences? = appContext?.getSharedPreferences("adfurikun_file", Context.MODE_PRIVATE)
}
