/*
 * Adapts the nend banner view to the BannerWorker contract, sizing it as a 320x50 dp banner or a
 * 300x250 dp rectangle. initWorker builds the NendAdView from api_key and adspot_id and attaches
 * one cached information listener. preload clears mIsLoading and asks the view to load, and
 * onReceiveAd sets mIsLoading back to true, which is the flag isPrepared checks. pause, resume and
 * destroy are forwarded to the view.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import net.nend.android.NendAdInformationListener
import net.nend.android.NendAdView

open class BannerWorker_Nend(private val adNetworkKey: String) : BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    companion object {}

    override fun isProvideTestMode(): Boolean = false

    override fun getAdNetworkName(): String = "Nend"

    override fun getNativeAdView(): View? = nendAdView

    private var nendAdView: NendAdView? = null

    private var informationListener: NendAdInformationListener? = null
    /**
     * Builds the listener once and returns the cached instance on every later call.
     */
    private fun getInformationListener() : NendAdInformationListener {
        if (null == informationListener) {
            informationListener = object : NendAdInformationListener {
                override fun onClick(nendAdView: NendAdView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdInformationListener.onClick")
                    notifyClick()
                }

                override fun onDismissScreen(nendAdView: NendAdView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdInformationListener.onDismissScreen")
                }

                override fun onFailedToReceiveAd(nendAdView: NendAdView) {
                    // The error is read from the view the SDK passes in, and its message goes to
                    // both sendLoadFail and the load-fail callback.
                    val nendError = nendAdView.nendError
                    sendLoadFail(adNetworkKey, errorMessage = nendError.message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = nendError.message))
                    LogUtil.debug("adfurikun", "$logTag: NendAdInformationListener.onFailedToReceiveAd errorMessage=" + nendError.message)
                }

                override fun onInformationButtonClick(nendAdView: NendAdView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdInformationListener.onInformationButtonClick")
                }

                override fun onReceiveAd(nendAdView: NendAdView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdInformationListener.onReceiveAd")
                    val adInfo = if (!isRectangle()) {
                        AdfurikunBannerAdInfo(this@BannerWorker_Nend, adNetworkKey, "")
                    } else {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Nend, adNetworkKey, "")
                    }
                    // Every received ad is reported with the Image media type.
                    adInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    notifyLoadSuccess(adInfo)
                    // isPrepared reads this flag, so setting it here marks the worker ready as
                    // long as the view still exists.
                    mIsLoading = true
                }
            }
        }

        return informationListener!!
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")
        AdfurikunSdk.getAppContext()?.also { context ->
            val apiKey = getOptions()?.getString("api_key")
            val adspotId = getOptions()?.getString("adspot_id")

            // Both options must be non-blank; otherwise no view is created and an init failure is
            // reported.
            if (apiKey?.isNotBlank() == true && adspotId?.isNotBlank() == true) {
                // adspot_id is converted with toInt, the same numeric form isCheckParams demands,
                // so "123" becomes 123.
                nendAdView = NendAdView(context, adspotId.toInt(), apiKey).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        Util.convertDpToPx(
                            context,
                            if (isRectangle()) 300 else 320
                        ),
                        Util.convertDpToPx(
                            context,
                            if (isRectangle()) 250 else 50
                        )
                    )
                    setListener(getInformationListener())
                }
            } else {
                val message = "$logTag: init is failed. api_key or spot_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        if (options != null) {
            try {
                // Requires a valid api_key and an adspot_id that parses as an Int; "abc" or a
                // missing value gives false, as do null options or any exception.
                return isAdNetworkParamsValid(options.getString("api_key")) &&
                        options.getString("adspot_id")?.toIntOrNull() != null
            } catch (e: Exception) {
                // nothing
            }
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // True only with a view and after onReceiveAd, because loadNendAd clears mIsLoading before
        // each load.
        val isPrepared = nendAdView != null && mIsLoading
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun pause() {
        super.pause()
        nendAdView?.pause()
        LogUtil.detail("adfurikun", "$logTag: pause")
    }

    override fun play() {
        if (nendAdView != null) {
            // Only the first play marks the worker as playing and creates the viewable checker.
            if (!mIsPlaying) {
                mIsPlaying = true
                createViewableChecker()
            }
        } else {
            // A missing view, as after a failed init or after destroy, reports
            // PLAYER_ITEM_PLAY_FAILURE.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    private fun loadNendAd() {
        // Loads only while a current activity exists; with none, the call does nothing and no
        // failure is reported.
        if (AdfurikunSdk.getCurrentActivity() != null) {
            super.preload()
            // Cleared after the base preload so that readiness waits for this load's onReceiveAd.
            mIsLoading = false
            nendAdView?.loadAd()
        }
    }

    override fun preload() {
        loadNendAd()
    }

    override fun resume() {
        super.resume()
        nendAdView?.resume()
        LogUtil.detail("adfurikun", "$logTag: resume")
    }

    override fun destroy() {
        super.destroy()
        // The view is paused and its listener removed before the reference is dropped; with no
        // view this block does nothing.
        nendAdView?.also {
            it.pause()
            it.removeListener()
            nendAdView = null
        }
    }
}
