/*
 * Downloads ad content files on a background thread into an app-private directory and keeps that
 * directory under a free-space threshold and a file-count limit. init sets the limits and
 * listener, creates the directory and trims it. startDownload names the target file from the
 * URL-safe Base64 of the URL plus its extension and starts a DownloadImageTask. The task reuses an
 * existing file or fetches it over HTTP, adds it to prepareAdList and reports a Response to the
 * listener. setupValidAdCache registers an already stored file without any download, and destroy
 * clears the list and listener and interrupts the task.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.jvm.JvmStatic
import org.json.JSONException

/**
 * filesMode chooses the app files path (true) or the app cache path (false) as the root of the ad
 * directory, for every method here and in the companion.
 */
class AdfurikunAdDownloadManager(private val filesMode: Boolean = true) {

    /**
     * Result of one download attempt. The defaults mean failure, and responseCode stays -1 when no
     * server reply was read. Sizes are in bytes, elapsedTime is in seconds and downloadSpeed is in
     * MB per second.
     */
    data class Response(
        var isSuccess: Boolean = false,

        var isCached: Boolean = false,

        var responseCode: Int = -1,

        var contentsUrl: String = "",

        var contentsSize: Int = 0,

        var downloadedContentsSize: Int = 0,

        var elapsedTime: Float = 0f,

        var downloadSpeed: Float = 0f,

        var errorMessage: String = ""
    )

    interface Listener {
        @Throws(JSONException::class)
        fun onDownloadFinish(response: Response)
    }

    private var downloadUrl = ""
    private var adCacheDir = ""

    /**
     * A value of 0 turns the count limit off in both trimming methods.
     */
    private var maxCacheCount = MAXIMUM_AD_CACHE
    /**
     * The default is 50 MB in bytes; init replaces it with its megabyte argument times 1024 *
     * 1024.
     */
    private var enoughFreeSpace: Long = 50L * 1024 * 1024
    private var downloadFile: File? = null

    private var listener: Listener? = null
    private var downloadTask: DownloadImageTask? = null

    /**
     * Holds files ready to play. No duplicate check is made, so registering the same URL twice
     * lists its file twice.
     */
    val prepareAdList by lazy { ArrayList<File>() }

    val isFiles: Boolean
        get() = filesMode

    fun createAdDownloadPath() {
        val path = getAdCacheDir(filesMode)
        if (!path.exists()) {
            path.mkdirs()
        }
        adCacheDir = path.absolutePath
    }

    /**
     * Deletes at most one file per call, the oldest by lastModified, and only when the count is
     * above the limit. For example, with a limit of 20 and 22 files, one file is removed and 21
     * remain.
     */
    fun deleteAdCache() {
        try {
            val cacheDir = getAdCacheDir(filesMode)
            val files = cacheDir.listFiles()
            if (files != null && maxCacheCount != 0 && files.size > maxCacheCount) {
                // キャッシュが多い場合、古いキャッシュから削除する
                files.minByOrNull { it.lastModified() }?.delete()
            }
        } catch (e: Exception) {
            // 削除に失敗しても処理を続ける
        }
    }

    /**
     * Deletes the oldest file and calls itself again, re-reading free space each time. It stops
     * once space exceeds both thresholds and the count is within the limit, when the directory is
     * empty, or when a delete fails. With ample space, a limit of 20 and 23 files, three files go.
     * When space stays short, it keeps deleting even below the limit.
     */
    fun deleteAdCacheNotEnoughMemoryOrCountLimit(contentsSize: Long) {
        val dataFreeSpace = FileUtil.getDataFreeSpace()
        try {
            val cacheDir = getAdCacheDir(filesMode)
            val files = cacheDir.listFiles()

            // When the server sends no length, contentsSize is -1, so only the enoughFreeSpace
            // threshold decides.
            if (dataFreeSpace > enoughFreeSpace && dataFreeSpace > contentsSize) {
                // 容量に余裕がある場合はキャッシュ件数の上限のみ確認する
                if (maxCacheCount == 0 || files == null || files.size <= maxCacheCount) {
                    return
                }
            }

            // キャッシュディレクトリが存在しない場合はnullが入る
            if (files != null) {
                // キャッシュが足りない場合、古いキャッシュから削除する
                if (files.minByOrNull { it.lastModified() }?.delete() == true) {
                    // 容量ができるまで削除する
                    deleteAdCacheNotEnoughMemoryOrCountLimit(contentsSize)
                }
            }
        } catch (e: Exception) {
            // 削除に失敗しても処理を続ける
        }
    }

    fun destroy() {
        // リスナーの開放
        prepareAdList.clear()
        downloadFile = null
        listener = null

        // ダウンロードタスクを開放する
        downloadTask?.interrupt()
        downloadTask = null
    }

    /**
     * A null argument keeps the current value.
     */
    fun init(listener: Listener?, enoughFreeSpace: Int?, maxCacheCount: Int?) {
        try {
            enoughFreeSpace?.let {
                // 引数はMB単位
                this.enoughFreeSpace = it.toLong() * 1024 * 1024
            }

            maxCacheCount?.let {
                this.maxCacheCount = it
            }

            this.listener = listener

            createAdDownloadPath()

            // キャッシュモードでは旧SDKのパスが現在のキャッシュ先と同じなので削除しない
            if (filesMode) deleteOldSDKAdCacheAll()

            // Passing 0 means only the threshold and the count limit decide what gets trimmed.
            deleteAdCacheNotEnoughMemoryOrCountLimit(0)
        } catch (e: JSONException) {
        }
    }

    /**
     * This is true only after startDownload has set downloadFile and that file exists. The task
     * uses it to skip the network.
     */
    fun isDownloaded(): Boolean {
        return downloadFile?.isFile ?: false
    }

    /**
     * Uses the same naming scheme as startDownload, so a URL maps to the same file. It does not
     * set downloadFile.
     */
    fun setupValidAdCache(contentUrl: String): Boolean {
        createAdDownloadPath()

        val extension = getFileExtensionSuffix(contentUrl)
        val encoded = Base64.encodeToString(contentUrl.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val downloadFile = File("$adCacheDir/$encoded.$extension")
        if (downloadFile.isFile) {
            prepareAdList.add(downloadFile)
            return true
        } else {
            return false
        }
    }

    fun startDownload(url: String) {
        downloadUrl = url
        val dir = getAdCacheDir(filesMode)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        createAdDownloadPath()
        adCacheDir = dir.absolutePath

        // ファイル名をBase64に変換したものに変更する
        val extension = getFileExtensionSuffix(url)
        val encoded = Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // With no extension in the URL, the file name ends in a bare dot.
        downloadFile = File("$dir/$encoded.$extension")

        // The task is stored before start so that destroy can interrupt it.
        DownloadImageTask().also { downloadTask = it }.start()
    }

    /**
     * The task reads downloadUrl and downloadFile from the outer instance when it runs, not when
     * it is created.
     */
    inner class DownloadImageTask : Thread() {

        private var startTime = 0L

        private fun download() {
            startTime = System.currentTimeMillis()
            val response = Response().apply {
                contentsUrl = downloadUrl
            }

            var conn: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var bis: BufferedInputStream? = null
            var bos: BufferedOutputStream? = null
            try {
                // キャッシュ件数が上限を超えている場合は古いキャッシュを削除する
                deleteAdCache()

                // A cached result makes no request, so responseCode stays -1.
                if (isDownloaded()) {
                    response.isCached = true
                } else {
                    if (AdfurikunSdk.isConnected()) {
                        val url = URL(downloadUrl)
                        conn = url.openConnection() as HttpURLConnection
                        conn.readTimeout = READ_TIMEOUT_SEC
                        conn.connectTimeout = CONNECTION_TIMEOUT_SEC
                        conn.doInput = true
                        conn.instanceFollowRedirects = true
                        conn.connect()

                        response.responseCode = conn.responseCode
                        // HttpURLConnection gives -1 here when the length is unknown.
                        response.contentsSize = conn.contentLength

                        // ダウンロードに成功した場合は必ず書き込み直前に不要なキャッシュを消す
                        deleteAdCacheNotEnoughMemoryOrCountLimit(response.contentsSize.toLong())

                        inputStream = conn.inputStream
                        bis = BufferedInputStream(inputStream)

                        val length = conn.contentLength
                        // Gives about 1 KB of buffer per MB of content, with a 1 KB minimum.
                        // Content of 5,242,880 bytes gives 5, so 5120 bytes; 500 KB or an unknown
                        // length of -1 gives 0, so 1024 bytes.
                        val bufferSize = length / (1024 * 1024)
                        val buffer = ByteArray(if (bufferSize > 0) bufferSize * 1024 else 1024)

                        bos = BufferedOutputStream(FileOutputStream(downloadFile!!))
                        // Copying ends when read returns -1 at end of stream.
                        var len: Int = bis.read(buffer)
                        while (len > 0) {
                            bos.write(buffer, 0, len)
                            len = bis.read(buffer)
                        }
                        bos.flush()

                        // 成功フラグを立てる
                        response.downloadedContentsSize = conn.contentLength
                        response.isSuccess = true
                    } else {
                        response.responseCode = GlossomAdsLoader.RESPONSE_CODE_OFFLINE
                        response.errorMessage = NETWORK_OFFLINE
                    }
                }
            } catch (e: SocketTimeoutException) {
                response.errorMessage = NETWORK_TIMEOUT
            } catch (e: StackOverflowError) {
                response.errorMessage = e.message ?: ""
            } catch (e: OutOfMemoryError) {
                response.errorMessage =  e.message ?: ""
            } catch (e: Exception) {
                // Other exceptions, such as an HTTP error status making getInputStream throw,
                // replace the stack trace with the server's error body when it can be read.
                response.errorMessage = GlossomAdsUtils.printStackTrace(e)
                conn?.let { connection ->
                    var errorReader: BufferedReader? = null
                    try {
                        response.downloadedContentsSize = connection.contentLength
                        response.responseCode = connection.responseCode
                        errorReader = BufferedReader(InputStreamReader(connection.errorStream))
                        val buffer = StringBuilder()
                        var line: String?
                        while (errorReader.readLine().also { line = it } != null) {
                            buffer.append(line)
                        }
                        response.errorMessage = buffer.toString()
                    } catch (ioe: Exception) {
                        response.errorMessage = GlossomAdsUtils.printStackTrace(ioe)
                    } finally {
                        errorReader?.close()
                    }
                }
            } finally {
                inputStream?.close()
                bis?.close()
                bos?.close()
                // 途中で失敗したファイルはキャッシュとして残さない
                if (!response.isSuccess && bos != null) downloadFile?.delete()
                conn?.disconnect()
            }
            response.elapsedTime = (System.currentTimeMillis() - startTime) / 1000f
            // Negative sizes come from an unknown content length of -1.
            if (response.downloadedContentsSize < 0) {
                response.downloadedContentsSize = 0
            }
            if (response.downloadedContentsSize > 0){
                // This is MB per second. For example, 10,485,760 bytes in 4 s gives 2.5.
                response.downloadSpeed = 1 / response.elapsedTime * (response.downloadedContentsSize / 1024f/ 1024f)
            }

            // キャッシュされている動画、ダウンロード成功の場合のみ事前ダウンロードリストに登録する
            if (response.isCached || response.isSuccess) {
                downloadFile?.let {
                    prepareAdList.add(it)
                }
            }

            // The callback runs on the download thread, not the caller's.
            listener?.onDownloadFinish(response)
        }

        override fun run() {
            try {
                download()
            } finally {
                // The reference is cleared even when download throws.
                downloadTask = null
            }
        }
    }

    companion object {
        /**
         * HttpURLConnection treats these values as milliseconds, so both timeouts are 20 seconds.
         */
        const val READ_TIMEOUT_SEC = 20000
        const val CONNECTION_TIMEOUT_SEC = 20000
        const val NETWORK_OFFLINE = "network is offline"
        const val NETWORK_TIMEOUT = "network is timeout"
        const val MAXIMUM_AD_CACHE = 20

        @JvmStatic
        private fun getAdCacheDir(filesMode: Boolean): File {
            val adCacheDir = StringBuilder()
            try {
                val path = if (filesMode) {
                    AdfurikunSdk.getAppInfo()?.getFilesPath()
                } else {
                    AdfurikunSdk.getAppInfo()?.getCachePath()
                }
                adCacheDir.append(path)
                    .append("/adfurikun/")
                    .append("rewardad").append("/")
            } catch (e: Exception) {
            }
            return File(adCacheDir.toString())
        }

        @JvmStatic
        fun deleteAdCacheAll(isFiles: Boolean = true) {
            try {
                val cacheDir = getAdCacheDir(isFiles)
                val files = cacheDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        if (!file.delete()) {
                            // 途中で失敗したら即終了する
                            break
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun deleteOldSDKAdCacheAll() {
            try {
                val adCacheDir = StringBuilder().append(AdfurikunSdk.getAppInfo()?.getCachePath())
                    .append("/adfurikun/").append("rewardad")
                    .toString()
                val cacheDirectoryPath = File(adCacheDir)
                cacheDirectoryPath.deleteRecursively()
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun getFileExtensionSuffix(fileName: String?): String {
            fileName?.let { fName ->
                if (!fName.isBlank()) {
                    // URLのクエリを除いた最後のパス要素の拡張子
                    val lastSegment = fName.substringBefore('?').substringAfterLast('/')
                    val lastDotIndex = lastSegment.lastIndexOf(".")
                    if (lastDotIndex != -1) {
                        return lastSegment.substring(lastDotIndex + 1)
                    }
                }
            }
            return ""
        }
    }
}
