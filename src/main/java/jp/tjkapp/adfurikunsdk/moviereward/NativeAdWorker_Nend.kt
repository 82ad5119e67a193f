/*
 * Adapts the Nend native video SDK to the NativeAdWorker contract. initWorker reads api_key,
 * adspot_id and click_action from the options and builds a loader. preload asks that loader for an
 * ad, and the loader callback stores the returned video and reports success or failure. setup then
 * wraps the held video in a centered media view whose listener reports movie start and finish,
 * while registerClickableViews and changeAdSize act on that same video and view. isPrepared checks
 * the held video, and destroy releases the video and loader and clears the views.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

/**
 * ネイティブ広告
  */

class NativeAdWorker_Nend(adNetworkKey: String) : NativeAdWorker() {
    private val mAdNetworkKey: String
    private var mAdspotId: String? = null

    private var mVideoLoader: NendAdNativeVideoLoader? = null
    /**
     * The loaded video: while it is non-null, isPrepared is true, preload skips loading and setup
     * can build a view.
     */
    private var mNativeVideo: NendAdNativeVideo? = null
    private var mMediaView: NendAdNativeMediaView? = null
    /**
     * Created once by getVideoLoaderCallback and handed to every loadAd call; destroy does not
     * clear it.
     */
    private var mVideoLoaderCallback: NendAdNativeVideoLoader.Callback? = null
    private var mMediaViewListener: NendAdNativeMediaViewListener? = null
    /**
     * Kept so that setup can register these views with a video that arrives after
     * registerClickableViews was called.
     */
    private var mClickableViews: ArrayList<View>? = null

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    init {
        mAdNetworkKey = adNetworkKey
    }

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun isPrepared(): Boolean {
        return mNativeVideo != null
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: nend init")
        // Without an app context, initialization stops with no failure report and the loader stays
        // null, so preload's loadAd call is skipped.
        val context = AdfurikunSdk.getAppContext() ?: return
        val apiKey = getOptions()?.getString("api_key")
        mAdspotId = getOptions()?.getString("adspot_id")
        // Both keys must be present and non-blank; otherwise the init failure is logged and
        // reported and no loader is built.
        if (apiKey.isNullOrBlank() || mAdspotId.isNullOrBlank()) {
            val errStr = "$logTag: init is failed. api_key or spot_id is empty"
            LogUtil.debug("adfurikun", errStr)
            notifyInitFail(errStr)
            return
        }
        // Only a click_action string equal to the LP option's intValue in decimal selects LP; a
        // missing or any other value falls back to FullScreen.
        val option = if (getOptions()?.getString("click_action") == NendAdNativeVideo.VideoClickOption.LP.intValue().toString()) NendAdNativeVideo.VideoClickOption.LP else NendAdNativeVideo.VideoClickOption.FullScreen
        // adspot_id is non-blank at this point, so the elvis fallback is not taken; toInt throws
        // on a non-numeric id, which isCheckParams rejects.
        mVideoLoader = NendAdNativeVideoLoader(context, (mAdspotId?: NendAdNativeVideo.VideoClickOption.FullScreen.intValue().toString()).toInt(), apiKey, option)
    }

    /**
     * Registers the views with the held video at once, and with each video that setup lays out.
     */
    fun registerClickableViews(clickableView: ArrayList<View>?) {
        mClickableViews = clickableView
        clickableView?.let { mNativeVideo?.registerInteractionViews(it) }
    }

    /**
     * Orientation 1 is sized by the 9:16 helper and every other value by the 16:9 helper; callers
     * read index 0 as width and index 1 as height.
     */
    private fun convertAdSize(width: Int, height: Int, orientation: Int): IntArray {
        return if (1 == orientation) {
            // 縦向き
            Util.convertNativeAdSize9_16(width, height)
        } else {
            // 横向き
            Util.convertNativeAdSize16_9(width, height)
        }
    }

    /**
     * Does nothing until a video is held, so it must follow a successful load; each call builds a
     * new media view from the video's orientation and replaces the stored one.
     */
    override fun setup(width: Int, height: Int) {
        val context = AdfurikunSdk.getAppContext() ?: return
        mNativeVideo?.let { video ->
            val size = convertAdSize(width, height, video.videoOrientation)
            val mediaView = NendAdNativeMediaView(context).apply {
                layoutParams = FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER)
                setMedia(mNativeVideo)
            }
            // Registers views stored earlier, so clickable views work whether they were passed
            // before or after the load.
            mClickableViews?.let {
                video.registerInteractionViews(it)
            }
            mediaView.setMediaViewListener(getMediaViewListener())
            mMediaView = mediaView
        }
    }

    override fun getNativeAdView(): View? {
        return mMediaView
    }

    /**
     * Only resizes an existing media view; before setup the view is null and the call has no
     * effect.
     */
    override fun changeAdSize(width: Int, height: Int) {
        mNativeVideo?.let { video ->
            val size = convertAdSize(width, height, video.videoOrientation)
            mMediaView?.layoutParams = FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER)
        }
    }

    /**
     * Skips loading while a video is held; otherwise the base preload runs first and then the
     * shared callback is passed to the loader.
     */
    override fun preload() {
        if (null == mNativeVideo) {
            super.preload()
            mVideoLoader?.loadAd(getVideoLoaderCallback())
        }
    }

    /**
     * The video is deactivated and the loader released before the fields are nulled, since nulling
     * drops the only references to them; the callback and listener objects survive for reuse.
     */
    override fun destroy() {
        super.destroy()
        mNativeVideo?.deactivate()
        mVideoLoader?.releaseLoader()
        mNativeVideo = null
        mVideoLoader = null
        mMediaView = null
        mClickableViews = null
    }

    /**
     * Returns true only for non-null options whose api_key passes isAdNetworkParamsValid and whose
     * adspot_id parses as an Int, such as "12345"; any exception counts as invalid.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (null != options) {
            try {
                // API Key
                val apiKey = options.getString("api_key")

                if (isAdNetworkParamsValid(apiKey)) {
                    // AdSpot ID
                    if (options.getString("adspot_id")?.toIntOrNull() != null) {
                        return true
                    }
                }
            } catch (e: Exception) {
            }
        }
        return false
    }

    /**
     * Lazily builds one callback object that every later loadAd call reuses.
     */
    private fun getVideoLoaderCallback(): NendAdNativeVideoLoader.Callback {
        if (null == mVideoLoaderCallback) {
            mVideoLoaderCallback = object : NendAdNativeVideoLoader.Callback {
                override fun onSuccess(video: NendAdNativeVideo) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeVideoLoader.Callback.onSuccess")
                    // The first result is always stored, even without a video; a later result
                    // replaces it only if it has a video, and otherwise nothing is reported.
                    if (mNativeVideo == null || video.hasVideo()) {
                        mNativeVideo = video
                        mNativeVideo?.let {
                            // Only ENABLE and DISABLE change fullscreen muting; any other sound
                            // status leaves the SDK default.
                            val soundStatus = AdfurikunMovieOptions.soundStatus
                            if (soundStatus == AdfurikunSdk.Sound.ENABLE) {
                                it.setMutePlayingFullscreen(false)
                            } else if (soundStatus == AdfurikunSdk.Sound.DISABLE) {
                                it.setMutePlayingFullscreen(true)
                            }
                            // The reported info takes its title and description from the video,
                            // and its media type is marked as Movie.
                            notifyLoadSuccess(AdfurikunNativeAdInfo(this@NativeAdWorker_Nend, mAdNetworkKey, mAdspotId, title = it.titleText, description = it.descriptionText).apply {
                                mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                            })
                        }
                    }
                }

                override fun onFailure(errorCode: Int) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeVideoLoader.Callback.onFailure errorCode: $errorCode")
                    // A failure is reported unless a video is already held.
                    if (mNativeVideo == null) {
                        sendLoadFail(getAdNetworkKey(), errorCode)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode))
                    }
                }
            }
        }
        return mVideoLoaderCallback!!
    }

    /**
     * Lazily built once and shared by every media view that setup creates.
     */
    private fun getMediaViewListener(): NendAdNativeMediaViewListener {
        if (null == mMediaViewListener) {
            mMediaViewListener = object : NendAdNativeMediaViewListener {
                override fun onStartPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeMediaViewListener.onStartPlay")
                    // The mIsPlaying flag turns repeated start callbacks into a single
                    // notifyMovieStart while it stays set.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onStopPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeMediaViewListener.onStopPlay")
                }

                override fun onOpenFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeMediaViewListener.onOpenFullScreen")
                }

                override fun onCloseFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeMediaViewListener.onCloseFullScreen")
                }

                override fun onCompletePlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeMediaViewListener.onCompletePlay")
                    // The mIsMovieFinished flag makes notifyMovieFinish(true) fire once, however
                    // many completion callbacks arrive.
                    if (!mIsMovieFinished) {
                        notifyMovieFinish(true)
                        mIsMovieFinished = true
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    LogUtil.debug("adfurikun", "$logTag: NendAdNativeMediaViewListener.onError errorCode: $errorCode, errorMessage: $errorMessage")
                    // Playback errors go through the load-failure path with only the network key;
                    // the errorCode and message are only logged.
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                }
            }
        }
        return mMediaViewListener!!
    }

    companion object
}
