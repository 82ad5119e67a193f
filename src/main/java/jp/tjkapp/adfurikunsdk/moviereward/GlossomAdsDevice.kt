/*
 * Reads device, locale, network and app facts from Build, the Context configuration and system
 * services. Where a source may be missing, it returns blank or a type code instead of failing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import java.util.Locale

/** Device facts put into event URLs. */
object GlossomAdsDevice {
    const val DEVICE_TYPE_PHONE = 1
    const val DEVICE_TYPE_TABLET = 2

    /** The WebView's user agent, or the system's http.agent when the WebView is not asked or fails. */
    fun getUserAgent(context: Context?, useWebView: Boolean = true, useSystemAgent: Boolean = true): String {
        // A null context or useWebView false skips the WebView, and an exception from WebSettings
        // falls back the same way.
        val webViewAgent = if (useWebView && context != null) {
            try { WebSettings.getDefaultUserAgent(context) } catch (_: Exception) { null }
        } else null
        // Order: WebView agent, then http.agent when useSystemAgent is set, otherwise blank.
        return webViewAgent ?: if (useSystemAgent) System.getProperty("http.agent") ?: "" else ""
    }

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""
    fun getOsName(): String = "Android"
    fun getModelName(): String = Build.MODEL ?: ""
    fun getMakerName(): String = Build.MANUFACTURER ?: ""
    /**
     * Language of the first configured locale.
     */
    fun getLocalLanguage(context: Context): String = context.resources.configuration.locales[0].language
    /**
     * When the first locale has no country, the default locale's country is used.
     */
    fun getCountryName(context: Context): String = context.resources.configuration.locales[0].country.ifEmpty { Locale.getDefault().country }

    /**
     * E.g. smallestScreenWidthDp 411 gives phone, and 600 or more gives tablet.
     */
    fun getDeviceType(context: Context): Int =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) DEVICE_TYPE_TABLET else DEVICE_TYPE_PHONE

    /** ConnectivityManager's TYPE_* of the active network, -1 when offline. */
    fun getConnectionType(context: Context): Int = Util.getConnectionState(AdfurikunSdk.getConnectivityManager())

    /**
     * Blank when the telephony service is absent.
     */
    fun getCarrierName(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""

    /**
     * Blank when the package lookup throws or versionName is null.
     */
    fun getAppVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /** The advertising id kept in the library's preferences, blank when none was stored. */
    fun getPreferencesAdvertisingId(context: Context): String =
        context.getSharedPreferences("GlossomAdsLibrary", Context.MODE_PRIVATE).getString("advertising_id", "") ?: ""
}
