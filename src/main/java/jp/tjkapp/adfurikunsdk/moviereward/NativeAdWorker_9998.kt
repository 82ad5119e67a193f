/*
 * Loads an in-house native ad by reading its settings from the options bundle in initWorker,
 * queuing the region's content URLs (plus an end-card URL for still images), and downloading them
 * one at a time through AdfurikunAdDownloadManager when preload runs. downloadNext and the
 * download listener pass control back and forth and share downloadIndex until every URL has been
 * tried. The count of prepared files then decides between notifyLoadSuccess and notifyLoadFail. A
 * successful load creates an AdfurikunInHouseNativeAd whose view this worker shows, resizes,
 * pauses and resumes. A per-day play cap, counted at movie start, can block preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NativeAdWorker_9998 : NativeAdWorker() {

    /**
     * Option keys read from the options bundle in initWorker; each numeric value arrives as a
     * string and is parsed with toIntOrNull.
     */
    companion object {
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"

        /**
         * Fallback for closeSec when the option is missing, not numeric, zero or negative.
         */
        const val DEFAULT_CLOSE_SEC = 5
    }

    /**
     * URLs to fetch, in download order; filled in initWorker and cleared only by destroy.
     */
    private val contentUrls = ArrayList<String>()
    /**
     * Created once by getDownloadListener and reused for every download.
     */
    private var downloadListener: AdfurikunAdDownloadManager.Listener? = null
    /**
     * Position in contentUrls of the URL being handled; it advances on a cache hit in downloadNext
     * or after each finished download, and resets to 0 when a pass ends.
     */
    private var downloadIndex = 0
    /**
     * Stays null when initWorker found nothing to download, which makes preload return without
     * reporting anything.
     */
    private var downloadManager: AdfurikunAdDownloadManager? = null

    var endCardImageUrl: String = ""
    var contentsId: String = ""
    /**
     * 0 selects still-image content with an end card, and any other value takes the movie path in
     * initWorker; the default treats the ad as movie content.
     */
    var isImageContents: Int = 1
    var lpUrl: String = ""
    var skipSec: Int = 0
    var isInHouseContents: Int = 0
    var privacyPolicyUrl: String = ""
    var closeSec = DEFAULT_CLOSE_SEC
    var playedEventInterval: Int = 0
    /**
     * Maximum plays per day checked by checkFrequency; 0 turns the limit off.
     */
    var playbackFrequency: Int = 0

    /**
     * Set only after a successful download pass and cleared by destroy; isPrepared reports exactly
     * whether it is non-null.
     */
    private var inHouseAd: AdfurikunInHouseNativeAd? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: init")

        try {
            isImageContents =
                getOptions()?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {}

        // 広告リソース（ファイル群）の入手
        getOptions()?.getStringArrayList(Util.getCountryCodeFromRegion())?.let {
            if (it.isNotEmpty()) {
                // Example: with the list [a.mp4, b.mp4] and isImageContents 0, only a.mp4 is
                // queued and the end card is appended later, giving [a.mp4, card]; with
                // isImageContents 1 both movies are queued.
                if (isImageContents == 0) {
                    // 静止画の場合は通常動画一つのみ
                    contentUrls.add(it[0])
                } else {
                    // 動画の場合は通常動画全て
                    contentUrls.addAll(it)
                }
            }
        }

        // エンドカードのURLを取得
        endCardImageUrl = getOptions()?.getString("endcard_image_url_" + Util.getCountryCodeFromRegion()) ?: ""

        contentsId = getOptions()?.getString(KEY_CONTENTS_ID) ?: ""

        // skipSec becomes -1, not its initial 0, when the options are absent or the value is not a
        // number.
        try {
            skipSec =
                getOptions()?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {}

        try {
            isInHouseContents =
                getOptions()?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {}
        lpUrl = getOptions()?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = getOptions()?.getString(KEY_PRIVACY_POLICY_URL) ?: ""
        try {
            closeSec = getOptions()?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            // A parsed value of 0 or below, for example -3, is replaced by DEFAULT_CLOSE_SEC.
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {}
        try {
            playedEventInterval =
                getOptions()?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {}
        try {
            playbackFrequency =
                getOptions()?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {}

        // The end card goes last, so a still-image queue is the first movie followed by the end
        // card, which matches the two prepared files that downloadNext requires.
        if (isImageContents == 0 && endCardImageUrl.isNotBlank()){
            // エンドカードだけローカルにキャッシュファイルを作成
            contentUrls.add(endCardImageUrl)
        }
        // キャッシュDL
        if (contentUrls.isNotEmpty()) {
            // The manager is built only when there is something to download; the flag tells it
            // whether the content is in-house, and the free-space and cache-count limits come from
            // the ad info config, either of which may be null.
            downloadManager = AdfurikunAdDownloadManager(isInHouseContents == 1).apply {
                init(
                    getDownloadListener(),
                    getMediatorCommon()?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdEnoughFreeSpace,
                    getMediatorCommon()?.mGetInfo?.adInfo?.adInfoConfig?.inhouseAdMaxCacheCount
                )
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        // A missing bundle or list counts as size 0, so this is true only for a non-empty URL list
        // under the current region's code, the same key initWorker reads.
        return (options?.getStringArrayList(Util.getCountryCodeFromRegion())?.size?:0 > 0)
    }

    override fun preload() {

        // A second preload during a running pass is ignored, so two passes never share
        // downloadIndex.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logTag} : preload() already loading. skip")
            return
        }

        // Once the daily cap is reached, a load failure is reported right away instead of
        // downloading.
        if (!checkFrequency()) {
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            LogUtil.detail("adfurikun", "${logTag} : preload() frequency limit")
            return
        }

        // 広告リソース（ファイル群）のDL
        if (downloadManager == null) {
            // No manager means no URLs were found, and nothing is reported in this case.
            return
        }
        super.preload()
        downloadIndex = 0
        // Files from an earlier pass are dropped so that only this pass's files count toward the
        // success check.
        preparedAdList().clear()
        // Starts the chain; the result arrives later through notifyLoadSuccess or notifyLoadFail.
        downloadNext()
    }

    override fun play() {
        super.play()

        // The media player is set up at play time, and then the viewability checker starts.
        inHouseAd?.setupMediaPlayer()

        createViewableChecker()
    }

    override fun changeAdSize(width: Int, height: Int) {
        inHouseAd?.mainView?.layoutParams =
            FrameLayout.LayoutParams(width, height)

    }

    /**
     * After destroy the manager is null, so a later preload stops at the null check without
     * downloading.
     */
    override fun destroy() {
        super.destroy()
        contentUrls.clear()
        downloadIndex = 0
        downloadManager?.destroy()
        downloadManager = null
        downloadListener = null
        inHouseAd = null
    }


    override fun getAdNetworkKey(): String {
        return "9998"
    }

    override fun getAdNetworkName(): String {
        return "Own Company Ads"
    }

    override fun isPrepared(): Boolean {
        return (inHouseAd != null)
    }

    override fun getNativeAdView(): View? {
        return inHouseAd?.mainView
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * Handles the URL at downloadIndex or, once all URLs are handled, decides the load result; it
     * is synchronized because it runs both from preload and from the main-thread runnable posted
     * by the listener.
     */
    @Synchronized
    private fun downloadNext() {
        if (contentUrls.size > downloadIndex) {
            downloadManager?.let {
                val url = contentUrls[downloadIndex]
                // A valid cached file counts as handled at once and the method recurses, so a
                // queue of three cached URLs finishes within a single call.
                if (it.setupValidAdCache(url)) {
                    // 有効なキャッシュが存在する
                    // DL済みにして次にとばす
                    sendImageRewardDownloadCache(url)
                    downloadIndex++
                    downloadNext()
                } else {
                    // On a cache miss the call returns here, and the listener resumes the chain
                    // when the download ends.
                    it.startDownload(contentUrls[downloadIndex])
                }
            }
        } else {
            // 全てのDL処理が完了
            downloadIndex = 0
            // Example: a still-image queue [a.mp4, card] where the card failed leaves one prepared
            // file, so the size-2 test fails; a movie ad with one of three files prepared
            // succeeds.
            var isLoadSuccess = false
            // jsonでの情報とローカルファイル群の整合性を担保（必須）
            if ((isImageContents == 0 && preparedAdList().size == 2) ||             // 静止画広告の場合の判定（必ずエンドカードあり）
                ((isImageContents == 1) && preparedAdList().isNotEmpty()) ) {       // 動画広告の場合の判定（静止画あり・または動画のみでエンドカード無し）
                val nativeAdInfo = AdfurikunNativeAdInfo(
                    this,
                    getAdNetworkKey(),
                    mUserAdId
                ).apply {
                    mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                }
                // Without an application context no ad view is built, isLoadSuccess stays false,
                // and the load is reported as failed.
                AdfurikunSdk.getAppContext()?.let { appContext ->
                    AdfurikunInHouseNativeAd.sAdNetworkWorker = this
                    // The static worker reference is set just before the view is built; assigning
                    // inHouseAd here is what makes isPrepared true.
                    inHouseAd = AdfurikunInHouseNativeAd(appContext)
                    // 報告
                    notifyLoadSuccess(nativeAdInfo)
                    isLoadSuccess = true
                }
            }

            if (!isLoadSuccess) {
                // 広告ロードに失敗
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }
        }
    }

    override fun resume() {
        inHouseAd?.resume()

        super.resume()
    }

    override fun pause() {
        inHouseAd?.pause()

        super.pause()
    }

    override fun notifyMovieStart() {
        inHouseAd?.movieStart()

        // Raises the stored play count for mUserAdId that checkFrequency compares with
        // playbackFrequency.
        FileUtil.incrementInHouseAdFrequency(mUserAdId)

        super.notifyMovieStart()
    }

    /**
     * Unlike changeAdSize, this resizes only once an ad has loaded.
     */
    override fun setup(width: Int, height: Int) {
        if (isPrepared()) {
            inHouseAd?.mainView?.layoutParams =
                FrameLayout.LayoutParams(width, height)
        }
    }

    /**
     * Forwards a click to the base worker; finishPlaying and failedPlaying below forward the end
     * of playback in the same way.
     */
    fun onClick() {
        notifyClick()
    }

    fun finishPlaying() {
        notifyMovieFinish(true)
    }

    fun failedPlaying() {
        notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
    }

    /**
     * Returns true when another play is allowed today.
     */
    fun checkFrequency(): Boolean {

        if (playbackFrequency == 0) {
            return true
        }

        // Today's local date as an eight-digit year-month-day string, compared with the stored
        // last-impression date.
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val dateString = formatter.format(Date())

        // A different or missing stored date means a new day, so the stored date is removed and
        // the play is allowed without reading the count.
        if (dateString != FileUtil.getInHouseAdLastImpDate()) {
            FileUtil.removeInHouseAdLastImpDate()
            return true
        }

        val playedCount = FileUtil.getInHouseAdFrequency(mUserAdId)

        LogUtil.detail("adfurikun",
            "${logTag} : check frequency count ${playedCount}, max: $playbackFrequency")

        // Example: a cap of 3 allows plays while the count is 0, 1 or 2 and blocks them at 3.
        return playedCount < playbackFrequency
    }

    // -----------------------------------------------------------------------------------
    // download manager.
    private fun getDownloadListener(): AdfurikunAdDownloadManager.Listener {
        if (downloadListener == null) {
            downloadListener = object : AdfurikunAdDownloadManager.Listener {
                // Runs once for each downloaded URL and reports a Cached, OK or NG event before
                // moving on.
                override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
                    if (response.isCached) {
                        sendImageRewardDownloadCache(response.contentsUrl)
                    } else {
                        if (response.isSuccess) {
                            sendImageRewardDownloadSuccess(response)
                        } else {
                            sendImageRewardDownloadFailed(response)
                        }
                    }
                    // The index advances whether the download succeeded or failed. A failed URL is
                    // skipped, and only the prepared-file count on completion decides success.
                    // The download thread hands on to the main thread, where the ad's view is made.
                    AdfurikunSdk.runOnMainThread(Runnable {
                        downloadIndex++
                        downloadNext()
                    })
                }
            }
        }
        return downloadListener as AdfurikunAdDownloadManager.Listener
    }

    /**
     * Events are sent only when the ad info's event level is 1; otherwise the built list is
     * discarded.
     */
    private fun sendImageRewardEvent(list: JSONArray) {
        getMediatorCommon()?.let { mediatorCommon ->
            if (mediatorCommon.mGetInfo?.adInfo?.eventLevel == 1) {
                AdfurikunEventTracker.sendInfo(
                    mediatorCommon,
                    "image_reward_download",
                    list
                )
            }
        }
    }

    /**
     * Called both from downloadNext for caches found before any download and from the listener.
     */
    fun sendImageRewardDownloadCache(url: String) {
        val list = JSONArray()
        list.put(JSONObject()
            .put("key", "result")
            .put("value", "Cached"))
        list.put(JSONObject()
            .put("key", "contents_url")
            .put("value", url))
        sendImageRewardEvent(list)
    }

    /**
     * Each event is a list of key/value objects whose values are all strings; the failure form
     * adds fail_reason and the byte count received before the failure.
     */
    private fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        val list = JSONArray()
        list.put(JSONObject()
            .put("key", "result")
            .put("value", "NG"))
        list.put(JSONObject()
            .put("key", "contents_url")
            .put("value", response.contentsUrl))
        list.put(JSONObject()
            .put("key", "contents_size")
            .put("value", response.contentsSize.toString()))
        list.put(JSONObject()
            .put("key", "elapsed_time")
            .put("value", response.elapsedTime.toString()))
        list.put(JSONObject()
            .put("key", "download_speed")
            .put("value", response.downloadSpeed.toString()))
        list.put(JSONObject()
            .put("key", "fail_reason")
            .put("value", response.errorMessage))
        list.put(JSONObject()
            .put("key", "downloaded_contents_size")
            .put("value", response.downloadedContentsSize.toString()))
        // downloadIndex is read before the posted increment runs, so it gives the position of the
        // URL that just finished.
        list.put(JSONObject()
            .put("key", "index")
            .put("value", downloadIndex.toString()))
        sendImageRewardEvent(list)
    }

    private fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        val list = JSONArray()
        list.put(JSONObject()
            .put("key", "result")
            .put("value", "OK"))
        list.put(JSONObject()
            .put("key", "contents_url")
            .put("value", response.contentsUrl))
        list.put(JSONObject()
            .put("key", "contents_size")
            .put("value", response.contentsSize.toString()))
        list.put(JSONObject()
            .put("key", "elapsed_time")
            .put("value", response.elapsedTime.toString()))
        list.put(JSONObject()
            .put("key", "download_speed")
            .put("value", response.downloadSpeed.toString()))
        list.put(JSONObject()
            .put("key", "index")
            .put("value", downloadIndex.toString()))
        sendImageRewardEvent(list)
    }

    /**
     * Returns the live list rather than a copy, so callers see the queue as it changes.
     */
    fun getContentUrls(): ArrayList<String> {
        return contentUrls
    }

    fun preparedAdList(): ArrayList<File> {
        // Falls back to a new empty list when there is no manager, so callers get size 0 instead
        // of null.
        return downloadManager?.prepareAdList ?: ArrayList<File>()
    }
}
