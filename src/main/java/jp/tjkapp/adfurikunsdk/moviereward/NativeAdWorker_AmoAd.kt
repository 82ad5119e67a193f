/*
 * Adapts AmoAd native main-video ads to the NativeAdWorker base class. initWorker reads the "sid"
 * option, prepares the slot through AMoAdNativeViewManager and creates the video view with its
 * listener. preload then posts a render and an update of that view to the main thread. Listener
 * callbacks turn AmoAd events into the base class's notify calls, and the first successful image
 * result sets mIsLoaded, which isPrepared and setup rely on, so initWorker has to run before
 * preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdLogger
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

/**
 * adNetworkKey is returned by getAdNetworkKey and passed into every AdNetworkError this worker
 * builds.
 */
class NativeAdWorker_AmoAd constructor(private val adNetworkKey: String) :
    NativeAdWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Slot id read from the options in initWorker; preload does nothing while it is null or blank.
     */
    private var mAdSid: String? = null
    private var mViewManager: AMoAdNativeViewManager? = null
    private var mMainVideoView: AMoAdNativeMainVideoView? = null
    private var mNativeListener: AMoAdNativeListener? = null
    private var mFailureListener: AMoAdNativeFailureListener? = null
    private var mVideoListener: AMoAdNativeMainVideoView.Listener? = null

    /**
     * Set only from onImageReceived, true on the first Success; once true, later image callbacks
     * are ignored.
     */
    private var mIsLoaded = false

    /**
     * Built once and reused, so every renderAd call in preload gets the same instance; any failure
     * callback reports a load failure without a message.
     */
    private fun getFailureListener(): AMoAdNativeFailureListener {
        if (mFailureListener == null) {
            mFailureListener = AMoAdNativeFailureListener { sid, tag, templateView ->
                LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeFailureListener.onFailure")
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }
        return mFailureListener!!
    }

    /**
     * Built once on first use; onIconReceived only logs, and load success is decided in
     * onImageReceived rather than onReceived.
     */
    private fun getNativeListener(): AMoAdNativeListener {
        if (mNativeListener == null) {
            mNativeListener = object : AMoAdNativeListener {
                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onIconReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeListener.onIconReceived")
                }

                override fun onImageReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeListener.onImageReceived : ${result.name}")
                    // After a failed image result mIsLoaded stays false, so a later image callback
                    // can still report success or another failure.
                    if (!mIsLoaded) {
                        mIsLoaded = when(result) {
                            AMoAdNativeListener.Result.Success -> {
                                // The load info carries this worker, the network key and the sid
                                // from the callback, and is marked as movie media.
                                val nativeAdInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, this@NativeAdWorker_AmoAd.adNetworkKey, sid).apply {
                                    mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                                }
                                notifyLoadSuccess(nativeAdInfo)
                                true
                            }
                            else -> {
                                sendLoadFail(adNetworkKey, errorMessage = result.name)
                                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = result.name))
                                false
                            }
                        }
                    }
                }

                override fun onReceived(
                    sid: String,
                    tag: String,
                    templateView: View,
                    result: AMoAdNativeListener.Result
                ) {
                    LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeListener.onReceived : ${result.name}")
                    // onReceived only reports failures; a Success here does not mark the ad
                    // loaded, which waits for the image result.
                    if (AMoAdNativeListener.Result.Success != result) {
                        sendLoadFail(adNetworkKey, errorMessage = result.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = result.name))
                    }
                }
            }
        }
        return mNativeListener!!
    }

    /**
     * Created once in initWorker; onComplete and onStart check the base class flags so finish and
     * start are each notified at most once until those flags are reset.
     */
    private fun getVideoListener(): AMoAdNativeMainVideoView.Listener {
        if (mVideoListener == null) {
            mVideoListener = object : AMoAdNativeMainVideoView.Listener {
                override fun onComplete(amoadNativeMainVideoView: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeMainVideoViewListener.onComplete")
                    if (!mIsMovieFinished) {
                        notifyMovieFinish(true)
                        mIsMovieFinished = true
                    }
                }

                override fun onFailed(amoadNativeMainVideoView: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", "$adNetworkKey: AMoAdNativeMainVideoViewListener.onComplete")
                    // A playback failure is reported as a load failure without a message.
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }

                override fun onStart(amoadNativeMainVideoView: AMoAdNativeMainVideoView?) {
                    LogUtil.debug("adfurikun", "${logTag}: AMoAdNativeMainVideoViewListener.onStart")
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }
            }
        }
        return mVideoListener!!
    }

    /**
     * Replaces the view's layout params with FrameLayout params of the given size; before
     * initWorker has created the view this does nothing.
     */
    override fun changeAdSize(width: Int, height: Int) {
        mMainVideoView?.let {
            it.layoutParams = FrameLayout.LayoutParams(
                width,
                height
            )
        }
    }

    /**
     * Clears the manager, the view's children and listener, the view itself and the native
     * listener, so a later getNativeListener call would build a new one.
     */
    override fun destroy() {
        super.destroy()
        mViewManager = null
        mMainVideoView?.removeAllViews()
        mMainVideoView?.setListener(null)
        mMainVideoView = null
        mNativeListener = null
    }

    override fun getNativeAdView(): View? {
        return mMainVideoView
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: AfiO init")

        AdfurikunSdk.getAppContext()?.let { context ->
            // 広告の取得・表示に使用する設定パラメータ
            val conf = getOptions()
            // If the options are null, mAdSid stays null and the branch below fails init with "sid
            // is empty".
            mAdSid = conf?.getString("sid")

            if (null == mAdSid || mAdSid!!.isBlank()) {
                val message = "${logTag}: init is failed. sid is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
            } else {
                // Any exception from the logger, prepareAd or view construction is reported as an
                // invalid sid.
                try {
                    // Log出力
                    AMoAdLogger.getInstance().isEnabled = AdfurikunSdk.isAdNetworkTestMode()

                    // ネイティブ広告の管理クラスを取得.
                    val viewManager = AMoAdNativeViewManager.getInstance(context)
                    // 広告を表示するための準備を行う.
                    viewManager.prepareAd(mAdSid, true, true)
                    // Assigned only after prepareAd returns, so if prepareAd throws, mViewManager
                    // stays null and preload returns early.
                    mViewManager = viewManager

                    // ネイティブメイン動画クラスの初期化
                    mMainVideoView = AMoAdNativeMainVideoView(context).also {
                        // This tag matches the one passed to renderAd and updateAd in preload.
                        it.tag = "AMoAdNativeViewMainVideo"
                        it.setListener(getVideoListener())
                    }

                    mSdkVersion = "5.2.22"
                    LogUtil.debug("adfurikun", "${logTag}: >>>>>> sdk_version:$mSdkVersion")
                } catch (e: Exception) {
                    val message = "${logTag}: init is failed. sid is invalid"
                    LogUtil.debug("adfurikun", message)
                    notifyInitFail(message)
                }
            }
        }
    }

    /**
     * Returns false for null options or when the check throws.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        var checkResult = false
        try {
            checkResult = options != null && isAdNetworkParamsValid(options.getString("sid"))
        } catch (e: Exception) {
            // 何もしない
        }
        return checkResult
    }

    override fun isPrepared(): Boolean {
        // Both the view from initWorker and a successful image result are required.
        val valid = mMainVideoView != null && mIsLoaded
        LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $valid")
        return valid
    }

    override fun preload() {
        // The local copy is captured by the posted block, so the block keeps this manager even if
        // destroy nulls the field before the block runs.
        val viewManager = mViewManager
        if (null == mAdSid || mAdSid!!.isBlank() || viewManager == null) {
            return
        }

        // If no main-thread handler is available, nothing is posted and no load is attempted.
        AdfurikunSdk.getMainThreadHandler()?.post {
            super.preload()

            // ネイティブ向け広告を表示する
            viewManager.renderAd(
                mAdSid,
                "AMoAdNativeViewMainVideo",
                mMainVideoView,
                getFailureListener(),
                getNativeListener(),
                null,
                null
            )
            // Called right after renderAd for the same sid and view tag.
            viewManager.updateAd(mAdSid, "AMoAdNativeViewMainVideo")
        }
    }

    /**
     * Unlike changeAdSize, setup sizes the view only after a successful load; calls made before
     * that have no effect.
     */
    override fun setup(width: Int, height: Int) {
        if (mIsLoaded) {
            mMainVideoView?.let {
                it.layoutParams = FrameLayout.LayoutParams(
                    width,
                    height
                )
            }
        }
    }

    companion object
}
