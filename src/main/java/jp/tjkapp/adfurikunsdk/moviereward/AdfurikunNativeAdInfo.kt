/*
 * Wraps one loaded native ad for the app. It holds a NativeAdWorker plus the ad network key, ad
 * id, texts and an optional network-specific parts object, all set through one of three
 * constructors and read-only afterwards. The app reads these values, maps the key to an AdNetwork
 * and may register clickable views, which are passed on only to Nend and Fan workers.
 * showDebugInformation draws an overlay with the key, the impression flag and the elapsed load
 * time over the app's layout. The internal track methods forward click and movie events to the
 * worker and do nothing when there is none.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * An object to access the information of NativeAd.
 */
open class AdfurikunNativeAdInfo {
    /**
     * Source of the ad view, the impression state, the load start time and event notifications.
     * Every use is null-safe, so a null worker turns those features into no-ops.
     */
    internal var worker: NativeAdWorker? = null

    /**
     * get AdNetworkKey.
     */
    var adNetworkKey: String = ""
        /**
         * Never null: each constructor turns a null key into an empty string, which getAdNetwork
         * maps to null.
         */
        private set

    /**
     * get Parts.
     */
    var parts: Any? = null
        /**
         * Network-specific object given at construction; adView reads it as FiveParts when the
         * worker supplies no view.
         */
        private set

    /** The view of the ad, for the app to add to its layout (a Five ad's own view when the worker has none). */
    val adView: View?
        get() = worker?.getNativeAdView() ?: (parts as? FiveParts)?.fiveAdNative?.adMainView

    /**
     * get Title of NativeAd
     */
    var title: String = ""
        private set

    /**
     * get Description of NativeAd
     */
    var description: String = ""
        private set


    /**
     * get ClickableViews of Registered to NativeAd.
     */
    var clickableView: ArrayList<View>? = null
        /**
         * Holds whatever was last passed to registerClickableView, including null, until
         * unregisterClickableView clears it.
         */
        private set
    internal var adId: String? = null

    /**
     * Left null by every constructor here, so getMediaType reports Unknown until something else
     * sets it.
     */
    internal var mediaTypeStatus: String? = null

    /**
     * Takes title before description; parts stays null.
     */
    constructor(
        worker: NativeAdWorker?,
        adnetworkKey: String?,
        adId: String?,
        title: String,
        description: String
    ) {
        this.worker = worker
        this.adNetworkKey = adnetworkKey ?: ""
        this.adId = adId
        this.title = title
        this.description = description
    }

    /**
     * Same inputs as the first constructor plus parts, but description comes before title, so
     * positional calls must follow this order.
     */
    constructor(
        worker: NativeAdWorker?,
        adnetworkKey: String?,
        adId: String?,
        description: String,
        title: String,
        parts: Any? = null
    ) {
        this.worker = worker
        this.title = title
        this.description = description
        this.adNetworkKey = adnetworkKey ?: ""
        this.adId = adId
        this.parts = parts
    }

    /**
     * For ads described only by parts; title and description stay empty strings.
     */
    constructor(
        worker: NativeAdWorker?,
        adnetworkKey: String?,
        adId: String?,
        parts: Any? = null
    ) {
        this.worker = worker
        this.adNetworkKey = adnetworkKey ?: ""
        this.adId = adId
        this.parts = parts
    }

    /**
     * get AdNetwork.
     * @return A value of AdNetwork that is consistent with adNetworkKey.
     */
    fun getAdNetwork(): AdfurikunAdNetwork.AdNetwork? {
        // Matches the key exactly against fixed lists, so a key with spaces or other extra
        // characters falls through to the else branch.
        return when (adNetworkKey) {
            // admob
            "6019", "6160", "6161", "6162", "6163", "6164" -> AdfurikunAdNetwork.AdNetwork.ADMOB

            // unityads
            "6001", "6030", "6031", "6032", "6033", "6034" -> AdfurikunAdNetwork.AdNetwork.UNITY_ADS

            // adcolony
            "6002" -> AdfurikunAdNetwork.AdNetwork.ADCOLONY

            // nend
            "6009", "6080", "6081", "6082", "6083", "6084" -> AdfurikunAdNetwork.AdNetwork.NEND

            // facebook
            "6016", "6040", "6041" -> AdfurikunAdNetwork.AdNetwork.FAN

            // google
            "6060" -> AdfurikunAdNetwork.AdNetwork.GAM

            // fyber
            "6140", "6141", "6142", "6143", "6144", "6145" -> AdfurikunAdNetwork.AdNetwork.FYBER

            // iron source
            "6110", "6111", "6112", "6113", "6114", "6115" -> AdfurikunAdNetwork.AdNetwork.IRONSOURCE

            // mintegral
            "6120", "6121", "6122", "6123", "6124", "6125" -> AdfurikunAdNetwork.AdNetwork.MINTEGRAL

            // applovin
            "6000", "6011", "6012", "6013", "6014", "6015" -> AdfurikunAdNetwork.AdNetwork.APPLOVIN

            // pangle
            "6017", "6090", "6091", "6092", "6093", "6094" -> AdfurikunAdNetwork.AdNetwork.PANGLE

            // BELVEVO
            "6150", "6151", "6152", "6153", "6154", "6155" -> AdfurikunAdNetwork.AdNetwork.BELVEVO

            // five
            "6018" -> AdfurikunAdNetwork.AdNetwork.FIVE_CUSTOM

            // vungle
            "6006" -> AdfurikunAdNetwork.AdNetwork.VUNGLE

            // amoad
            "6010" -> AdfurikunAdNetwork.AdNetwork.AMOAD

            else -> {
                // Unlisted keys count as JS tag ads when they start with 8 or 1: "8123" gives
                // JS_TAG, while "9000" gives null.
                if (adNetworkKey.startsWith("8") || adNetworkKey.startsWith("1")) {
                    AdfurikunAdNetwork.AdNetwork.JS_TAG
                } else null
            }
        }
    }

    fun getMediaType(): String {
        // Returns the name of the Unknown media type when no status was set.
        return mediaTypeStatus ?: AdNetworkWorkerCommon.MediaType.Unknown.name
    }

    /**
     * Register ClickableView.
     * @param clickableViews The click-able View group.
     */
    fun registerClickableView(clickableViews: ArrayList<View>?) {
        // Stored before the null check, so passing null also clears a list registered earlier.
        this.clickableView = clickableViews

        if (clickableViews == null) {
            return
        }

        // Only Nend and Fan workers receive the views; for any other worker the list is just kept
        // in clickableView.
        worker?.let { nativeWorker ->
            (nativeWorker as? NativeAdWorker_Nend)?.let { nend ->
                nend.registerClickableViews(clickableViews)
            }

            (nativeWorker as? NativeAdWorker_Fan)?.let { fan ->
                fan.registerClickableViews(clickableViews)
            }
        }
    }

    /**
     * Change the ClicklableView to null.
     */
    fun unregisterClickableView() {
        // Only drops the stored list; no worker is told, so views already handed to a Nend or Fan
        // worker stay registered there.
        clickableView = null
    }

    /**
     * Show Debug information for Native Ad.
     * @param nativeAdLayout The View instance that is placed your NativeAd.
     */
    @SuppressLint("SetTextI18n")
    fun showDebugInformation(nativeAdLayout: ViewGroup?) {
        // Does nothing unless there is a worker and the layout already holds at least one child.
        if (worker == null ||
            nativeAdLayout == null ||
            nativeAdLayout.childCount <= 0
        ) {
            return
        }

        // すでに、デバッグ用の領域があるか
        nativeAdLayout.findViewWithTag<View>("debugArea")?.let {
            // Removes the overlay from an earlier call, so repeated calls leave one overlay rather
            // than a stack of them.
            nativeAdLayout.removeView(it)
        }

        // 透明枠の追加
        val rl: RelativeLayout = RelativeLayout(nativeAdLayout.context)
        rl.tag = "debugArea"

        // The overlay takes the ad view's width and is 100 px taller; with no ad view both sizes
        // fall back to MATCH_PARENT. A 320x250 ad view gives a 320x350 overlay.
        val widthAdUnit: Int = worker?.getNativeAdView()?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
        val heightAdUnit: Int =
            worker?.getNativeAdView()?.height?.plus(100) ?: ViewGroup.LayoutParams.MATCH_PARENT
        val layoutParamsRl: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(widthAdUnit, heightAdUnit)

        // Transparent so the ad stays visible beneath the yellow labels.
        rl.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        rl.layoutParams = layoutParamsRl

        // 1 ad network key
        val keyTextView: TextView = TextView(nativeAdLayout.context)
        val layoutParamsTextKey: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // The key label sits in the top start corner.
        layoutParamsTextKey.addRule(RelativeLayout.ALIGN_PARENT_START)
        layoutParamsTextKey.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        keyTextView.setBackgroundColor(Color.YELLOW)
        keyTextView.layoutParams = layoutParamsTextKey

        // 2 impressionsed flag
        val impTextView: TextView = TextView(nativeAdLayout.context)
        val layoutParamsTextImp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // The impression label sits in the top end corner.
        layoutParamsTextImp.addRule(RelativeLayout.ALIGN_PARENT_END)
        layoutParamsTextImp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        impTextView.setBackgroundColor(Color.YELLOW)
        impTextView.layoutParams = layoutParamsTextImp

        // 3 load time
        val timeTextView: TextView = TextView(nativeAdLayout.context)
        val layoutParamsTextTime: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // The load time label sits in the bottom end corner.
        layoutParamsTextTime.addRule(RelativeLayout.ALIGN_PARENT_END)
        layoutParamsTextTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        timeTextView.setBackgroundColor(Color.YELLOW)
        timeTextView.layoutParams = layoutParamsTextTime
        timeTextView.text = ""

        // The overlay is added as the layout's last child, so it draws above the views already
        // there.
        rl.addView(keyTextView, 0)
        rl.addView(impTextView, 1)
        rl.addView(timeTextView, 2)
        nativeAdLayout.addView(rl)

        // テキストに表示
        keyTextView.text = adNetworkKey
        // Shows IMP only when the worker reports true; false leaves the text empty.
        impTextView.text = when (worker?.isImpressionsed) {
            true -> "IMP"
            else -> ""
        }
        impTextView.visibility = View.VISIBLE
        // Hidden while empty, and shown again by a later call that finds an impression.
        if (impTextView.text.isNullOrEmpty()) {
            impTextView.visibility = View.INVISIBLE
        }
        LogUtil.debug("adfurikun", "showDebugInformation isImpressionsed :${worker?.isImpressionsed} ")
        worker?.let {
            val nowTime: Long = System.currentTimeMillis()
            var tmpTimeStr: String = ""

            // 秒を算出
            val loadTime: Double = (nowTime - it.mLoadStartTime) / 1000.0
            try {
                // 秒を文字列変換
                tmpTimeStr = String.format("%1.3f", loadTime)

                // 秒を表示
                timeTextView.text = "${tmpTimeStr}s"
            } catch (e: Exception) {
                e.printStackTrace()
                // Falls back to "0s" if formatting throws.
                timeTextView.text = "0s"
            }
        }
    }

    /**
     * Notify Click to worker.
     */
    internal fun trackClick() {
        // Forwarded to the worker's notifyClick; without a worker the click is dropped.
        worker?.notifyClick()
    }

    /**
     * Notify Movie Failed to worker.
     * @param error Error code.
     * @param errorCode Error code from adnetwork.
     * @param errorMessage Error message.
     */
    internal fun trackMovieFailed(
        error: AdfurikunMovieError,
        errorCode: Int = 0,
        errorMessage: String = ""
    ) {
        // The code and message default to 0 and an empty string when callers have none.
        worker?.notifyMovieFailed(error, errorCode, errorMessage)
    }

    /**
     * Notify Movie Finish to worker.
     * @param isVideo whether the ad is a video.
     */
    internal fun trackMovieFinish(isVideo: Boolean) {
        // Passes the video flag through to the worker unchanged.
        worker?.notifyMovieFinish(isVideo)
    }

    /**
     * Notify Movie Start to worker.
     */
    internal fun trackMovieStart() {
        // Without a worker the start event is dropped.
        worker?.notifyMovieStart()
    }
}
