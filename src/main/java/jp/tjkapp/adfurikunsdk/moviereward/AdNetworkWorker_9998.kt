/*
 * Reads ad settings and content URLs from the worker's option bundle, downloads each URL in turn
 * through a download manager, and then reports ready or failed to the base worker. initWorker
 * fills contentUrls and creates the manager. preload resets the chain and calls startNextDownload,
 * which either takes a valid cached file and moves on or starts a download; the listener's
 * onDownloadFinish advances downloadIndex and calls it again until the list runs out. Readiness
 * depends on imageContents: exactly two prepared files for 0 (video) and at least one for 1
 * (image). play hands this worker to AdfurikunRewardAd through a static field, and the public
 * notify and event methods below serve that playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAdDownloadManager.Response

internal class AdNetworkWorker_9998 : AdNetworkWorker() {

    /**
     * URLs downloaded in list order, with downloadIndex pointing into it; filled by initWorker and
     * cleared by destroy.
     */
    val contentUrls = ArrayList<String>()
    var endCardImageUrl: String = ""
    var contentsId: String = ""
    /**
     * 0 means video and 1 means image; it stays 1 when the option is missing or not numeric.
     */
    private var imageContents: Int = 1
    var lpUrl: String = ""
    private var inHouseContents: Int = 0
    /**
     * initWorker keeps this above zero, because a missing, non-numeric or non-positive option
     * falls back to DEFAULT_CLOSE_SEC.
     */
    var closeSec: Int = DEFAULT_CLOSE_SEC
    /**
     * Becomes -1 when the option is missing or not numeric, and isSkipEnable then returns false.
     */
    var skipSec: Int = 0
    var playedEventInterval: Int = 0
    var clickValidTiming: ClickValidTiming = ClickValidTiming.FINISH
    var adCloseBeforeTransition: Int = 0
    /**
     * Daily play cap read by checkFrequency; 0 turns the cap off.
     */
    var playbackFrequency: Int = 0
    var privacyPolicyUrl: String = ""

    private var downloadManager: AdfurikunAdDownloadManager? = null
    /**
     * Position of the next URL in contentUrls; set to 0 on preload, when the chain ends and on
     * destroy.
     */
    private var downloadIndex: Int = 0
    /**
     * Cached so that getDownloadListener hands the same object out on every call.
     */
    private var listener: AdfurikunAdDownloadManager.Listener? = null

    companion object {
        const val DEFAULT_CLOSE_SEC = 5
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_LP_URL = "lp_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION = "ad_close_before_transition"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
    }

    enum class ClickValidTiming {
        FINISH,
        ALWAYS
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun getAdNetworkKey(): String {
        return "9998"
    }

    override fun getAdNetworkName(): String {
        return "Own Company Ads"
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: init")

        try {
            // Any exception while reading leaves the previous value in place, which is 1 on first
            // init.
            imageContents = getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {}

        // getting contentUrl
        val urls = getOptions()?.getStringArrayList(Util.getCountryCodeFromRegion())
        if (!urls.isNullOrEmpty()) {
            if (imageContents == 0) {
                // imageContents が "0"(動画) の場合は最初のものだけ使う
                contentUrls.add(urls[0])
            } else {
                contentUrls.addAll(urls)
            }
        }
        // The end card key is "endcard_image_url_" plus that same code; it is "" when absent.
        endCardImageUrl = getOptions()?.getString("endcard_image_url_" + Util.getCountryCodeFromRegion()) ?: ""

        // contentsId取得
        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""

        try {
            skipSec = getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {}

        try {
            inHouseContents = getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {}

        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""

        // プライバシーポリシーURLの取得
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        try {
            // Example: "0", "-3" or "abc" all end as 5, while "8" stays 8.
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {}

        try {
            playedEventInterval =
                    getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {}

        try {
            // Only a value that parses to 1 selects ALWAYS; "2", "x" or a missing key give FINISH.
            clickValidTiming =
                    if (getOptions()?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull() == 1) {
                        ClickValidTiming.ALWAYS
                    } else {
                        ClickValidTiming.FINISH
                    }
        } catch (e: Exception) {}

        try {
            // Normalised to 0 or 1 in the same way, so any other number becomes 0.
            adCloseBeforeTransition =
                    if (getOptions()?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)?.toIntOrNull() == 1) {
                        1
                    } else {
                        0
                    }
        } catch (e: Exception) {}

        try {
            playbackFrequency = getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {}

        // 動画の場合はエンドカード画像もダウンロード対象に含める（準備完了には2件必要）
        if (imageContents == 0 && endCardImageUrl.isNotBlank()) {
            contentUrls.add(endCardImageUrl)
        }

        // Without URLs the manager stays null, and preload then returns without reporting success
        // or failure.
        if (contentUrls.isNotEmpty()) {
            // The in-house flag is passed as a boolean; the free-space and max-cache settings come
            // from the mediator config and may be null.
            downloadManager = AdfurikunAdDownloadManager(inHouseContents == 1).apply {
                init(getDownloadListener(),
                        getMediatorCommon()
                                ?.mGetInfo
                                ?.adInfo
                                ?.adInfoConfig
                                ?.inhouseAdEnoughFreeSpace,
                        getMediatorCommon()?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdMaxCacheCount
                )
            }
        }
    }

    /**
     * Parameters count as valid only when at least one URL exists under the current country code
     * key.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return (options?.getStringArrayList(Util.getCountryCodeFromRegion())?.size ?: 0) > 0
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logTag} : preload() already loading. skip")
            return
        }

        if (!checkFrequency()) {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            LogUtil.detail("adfurikun", "${logTag} : preload() frequency limit")
            return
        }

        if (downloadManager != null) {
            super.preload()

            downloadIndex = 0
            // This clears the manager's own prepared list, so files from an earlier load don't
            // count toward readiness.
            preparedAdList().clear()
            startNextDownload()
        }
    }

    @Synchronized
    private fun startNextDownload() {
        if (contentUrls.size > downloadIndex) {
            downloadManager?.apply {
                val contentUrl = contentUrls[downloadIndex]
                // A cached URL sends a "Cached" event, advances at once and recurses; otherwise
                // startDownload runs and the chain resumes in onDownloadFinish. Example: with
                // [video cached, end card not], the index goes 0→1, the end card downloads, and
                // the callback moves it to 2.
                if (setupValidAdCache(contentUrl)) {
                    // send event.
                    sendImageRewardDownloadCache(contentUrl)
                    downloadIndex++
                    startNextDownload()
                } else {
                    startDownload(contentUrl)
                }
            }
        } else {
            downloadIndex = 0
            // Failed downloads don't stop the chain; only the final count decides. Video with one
            // of two files prepared fails, image with one of three succeeds, and any other
            // imageContents value always fails.
            if ((imageContents == 0 && preparedAdList().size == 2) ||
                            (imageContents == 1 && preparedAdList().isNotEmpty())
            ) {
                notifyPrepareSuccess()
            } else {
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Same count rule as the end of startNextDownload, and the worker also must not be
        // loading.
        val prepared =
                if ((imageContents == 0 && preparedAdList().size == 2) || (imageContents == 1 && preparedAdList().isNotEmpty())) {
                    // image or video
                    !mIsLoading
                } else {
                    false
                }

        LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $prepared")

        return prepared
    }

    override fun play() {
        super.play()
        val activity = AdfurikunSdk.getCurrentActivity()
        // With no current activity nothing starts and mIsPlaying is left unchanged.
        if (activity != null) {
            mIsPlaying = true
            // The static reference is set before startActivity so the new activity can reach this
            // worker.
            AdfurikunRewardAd.sAdNetworkWorker = this
            val intent = Intent(activity, AdfurikunRewardAd::class.java)
            activity.startActivity(intent)
        }
    }

    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        // After this, preparedAdList returns an empty list and preload does nothing until
        // initWorker creates a manager again.
        downloadManager = null
        listener = null
    }

    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        // The listener reports a cache hit, a success or a failure, then always advances, so one
        // failed URL doesn't block the rest.
        return listener ?: object : AdfurikunAdDownloadManager.Listener {
            override fun onDownloadFinish(response: Response) {
                // 既にロード済みの場合は onDownloadFinish が呼ばれるので isCached か確認して分岐
                if (response.isCached) {
                    sendImageRewardDownloadCache(response.contentsUrl)
                } else {
                    if (response.isSuccess) {
                        sendImageRewardDownloadSuccess(response)
                    } else {
                        sendImageRewardDownloadFailed(response)
                    }
                }

                // The increment comes after the event is sent, so the event's index is the 0-based
                // position of the URL just finished.
                ++downloadIndex
                startNextDownload()
            }
        }.also {
            listener = it
        }
    }

    fun onClick() {
        notifyClick()
    }

    fun finishPlaying() {
        notifyFinishPlaying()
    }

    fun failedPlaying() {
        notifyFailedPlaying()
    }

    fun startPlaying() {
        // The per-user count goes up before the start notice; checkFrequency compares it against
        // playbackFrequency.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        notifyStartPlaying()
    }

    fun adClose() {
        notifyAdClose()
        clearPlayingState()
    }

    /**
     * Skipping needs both a positive skipSec and the base worker's isSkipAllowed.
     */
    fun isSkipEnable(): Boolean = skipSec > 0 && isSkipAllowed()

    fun isInHouseContents(): Int {
        return inHouseContents
    }

    fun setInHouseContents(inHouseContents: Int) {
        this.inHouseContents = inHouseContents
    }

    fun isImageContents(): Int {
        return imageContents
    }

    fun setImageContents(imageContents: Int) {
        this.imageContents = imageContents
    }

    /**
     * When the manager is null, each call returns a new empty list, so a clear() on it has no
     * effect.
     */
    fun preparedAdList() = downloadManager?.prepareAdList ?: ArrayList<File>()

    fun sendImageRewardDownloadSuccess(response: Response) {
        // Each event field is a {"key", "value"} object with a string value, in a fixed order.
        val jsonArray =
                JSONArray().apply {
                    put(JSONObject().put("key", "result").put("value", "OK"))
                    put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
                    put(
                            JSONObject()
                                    .put("key", "contents_size")
                                    .put("value", response.contentsSize.toString())
                    )
                    put(
                            JSONObject()
                                    .put("key", "elapsed_time")
                                    .put("value", response.elapsedTime.toString())
                    )
                    put(
                            JSONObject()
                                    .put("key", "download_speed")
                                    .put("value", response.downloadSpeed.toString())
                    )
                    put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
                }
        sendImageRewardEvent(jsonArray)
    }

    fun sendImageRewardDownloadFailed(response: Response) {
        val jsonArray =
                JSONArray().apply {
                    put(JSONObject().put("key", "result").put("value", "NG"))
                    put(JSONObject().put("key", "contents_url").put("value", response.contentsUrl))
                    put(
                            JSONObject()
                                    .put("key", "contents_size")
                                    .put("value", response.contentsSize.toString())
                    )
                    put(
                            JSONObject()
                                    .put("key", "elapsed_time")
                                    .put("value", response.elapsedTime.toString())
                    )
                    put(
                            JSONObject()
                                    .put("key", "download_speed")
                                    .put("value", response.downloadSpeed.toString())
                    )
                    // The failure event also carries the error message and the byte count
                    // downloaded before the failure.
                    put(JSONObject().put("key", "fail_reason").put("value", response.errorMessage))
                    put(
                            JSONObject()
                                    .put("key", "downloaded_contents_size")
                                    .put("value", response.downloadedContentsSize.toString())
                    )
                    put(JSONObject().put("key", "index").put("value", downloadIndex.toString()))
                }
        sendImageRewardEvent(jsonArray)
    }

    fun sendImageRewardDownloadCache(url: String) {
        val jsonArray =
                JSONArray().apply {
                    put(JSONObject().put("key", "result").put("value", "Cached"))
                    put(JSONObject().put("key", "contents_url").put("value", url))
                }
        sendImageRewardEvent(jsonArray)
    }

    private fun sendImageRewardEvent(jsonArray: JSONArray) {
        getMediatorCommon()?.let { mediatorCommon ->
            if (mediatorCommon.mGetInfo?.adInfo?.eventLevel == 1) {
                AdfurikunEventTracker.sendInfo(
                        mediatorCommon,
                        "image_reward_download",
                        jsonArray
                )
            }
        }
    }

    fun sendPlayedIntervalEvent(second: Int) {
        val jsonArray =
                JSONArray().apply {
                    // The elapsed second is sent as a string under "time".
                    put(JSONObject().put("key", "time").put("value", second.toString()))
                }
        AdfurikunEventTracker.sendInfo(getMediatorCommon(), "played_interval", jsonArray)
    }

    fun sendDisplayedCloseButtonEvent() {
        val jsonArray =
                JSONArray().apply {
                    put(JSONObject().put("key", "result").put("value", "displayed_close_button"))
                }
        AdfurikunEventTracker.sendInfo(getMediatorCommon(), "image_reward_ui", jsonArray)
    }

    fun sendApplicationStateEvent(isForeground: Boolean) {
        val jsonArray =
                JSONArray().apply {
                    put(
                            JSONObject()
                                    .put("key", "result")
                                    .put("value", if (isForeground) "foreground" else "background")
                    )
                }
        AdfurikunEventTracker.sendInfo(getMediatorCommon(), "application_state", jsonArray)
    }

    // region 配信頻度チェック用

    fun checkFrequency(): Boolean {
        // A cap of 0 skips the date and count checks entirely.
        if (playbackFrequency == 0) {
            return true
        }

        // Today is formatted as yyyyMMdd in the default locale and compared as text with the
        // stored last impression date.
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val date = Date()
        val today = dateFormat.format(date)

        var result = true

        if (today == FileUtil.getInHouseAdLastImpDate()) {
            val count = FileUtil.getInHouseAdFrequency(mUserAdId)
            LogUtil.detail(
                    "adfurikun",
                    "${logTag} : check frequency count $count, max: $playbackFrequency"
            )

            // Example: with a cap of 3, counts 0 to 2 allow loading and 3 or more block it for the
            // rest of that day.
            if (count >= playbackFrequency) {
                result = false
            }
        } else {
            // On a different day the stored date is removed and loading is allowed.
            FileUtil.removeInHouseAdLastImpDate()
        }

        return result
    }

    //endregion
}
