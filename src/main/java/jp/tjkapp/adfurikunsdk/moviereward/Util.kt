package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.net.ConnectivityManager
import java.util.Locale

object Util {
    /** The region code that keys per-country params and weights, e.g. "JP". */
    fun getCountryCodeFromRegion(): String = Locale.getDefault().country

    fun convertDpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun getUNIXTime(): Int = (System.currentTimeMillis() / 1000L).toInt()

    /** The AdMob SDK from 20.0 on has the admanager package; older ones have doubleclick. */
    fun isAdMobHighVersion(): Boolean = try {
        Class.forName("com.google.android.gms.ads.admanager.AdManagerAdView")
        true
    } catch (_: ClassNotFoundException) {
        false
    }

    /** ConnectivityManager.TYPE_* of the active network, -1 when there is none. */
    @Suppress("DEPRECATION")
    fun getConnectionState(cm: ConnectivityManager?): Int =
        cm?.activeNetworkInfo?.takeIf { it.isConnected }?.type ?: -1

    /** Keeps the first entry of each ad network in a waterfall, in order. */
    fun convertSameAdNetworkWeight(details: ArrayList<AdInfoDetail>): Collection<AdInfoDetail> = details.distinctBy { it.adNetworkKey }

    fun convertNativeAdSize9_16(width: Int, height: Int): IntArray = fit(width, height, 9, 16)

    fun convertNativeAdSize16_9(width: Int, height: Int): IntArray = fit(width, height, 16, 9)

    /** The largest w:h box that fits in width x height. */
    private fun fit(width: Int, height: Int, w: Int, h: Int): IntArray =
        if (width * h <= height * w) intArrayOf(width, width * h / w) else intArrayOf(height * w / h, height)
}
