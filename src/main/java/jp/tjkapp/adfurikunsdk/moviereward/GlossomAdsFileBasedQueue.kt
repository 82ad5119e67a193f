package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * ConcurrentLinkedQueue backed by a file, one instance per name.
 */
class GlossomAdsFileBasedQueue private constructor(
    name: String,
    basename: String,
    handler: Handler?
) : ConcurrentLinkedQueue<JSONObject>() {

    private var file:File? = null

    // True until the posted restore has read the file; flushes wait for it so that they do not
    // overwrite the saved events.
    @Volatile
    private var restoring = false
    val filePath: String
        get() {
            return if (file != null) {
                file!!.path
            } else {
                ""
            }
        }

    init {
        // Stored as "<name>.q" in the directory passed in, which getInstance sets to the app cache
        // dir.
        file = File(basename, "$name.q")
        // Saved events are restored only when the file exists and a handler is given; the load
        // runs on that handler, not here, and then writes the restored and the added events.
        if (file!!.exists() && handler != null) {
            restoring = true
            handler.post(Runnable { loadFromFile(this@GlossomAdsFileBasedQueue); restoring = false; flush() })
        }
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun contains(element: JSONObject): Boolean {
        return super.contains(element)
    }

    /**
     * Every mutating call, and peek too, rewrites the whole file with the current contents, once
     * a pending restore has run.
     */
    override fun add(e: JSONObject): Boolean {
        val result = super.add(e)
        flush()
        return result
    }

    override fun offer(e: JSONObject): Boolean {
        val result = super.offer(e)
        flush()
        return result
    }

    override fun peek(): JSONObject? {
        val ret = super.peek()
        flush()
        return ret
    }

    override fun poll(): JSONObject? {
        val ret = super.poll()
        flush()
        return ret
    }

    override fun remove(element: JSONObject): Boolean {
        val result = super.remove(element)
        flush()
        return result
    }

    override fun remove(): JSONObject? {
        val ret = super.remove()
        flush()
        return ret
    }

    /**
     * Deletes the file instead of rewriting it; the next flush creates it again.
     */
    override fun clear() {
        super.clear()
        file?.delete()
    }

    /**
     * 指定回数リトライする
     * 戻り値は無し
     */
    fun flush(retry: Int = 0) {
        if (restoring) return
        file?.let {
            // Locks on this queue's File object, so writes from this instance never interleave.
            synchronized(it) {
                if (!it.exists()) {
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue file is not exists. make: ${it.path}")
                    val parent: File? = it.parentFile
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs()
                    }
                    try {
                        it.createNewFile()
                    } catch (t: Exception) {
                        t.printStackTrace()
                    }
                }

                try {
                    FileWriter(it).use { fw -> fw.write(serialize()) }
                } catch (t: Exception) {
                    // Up to three more attempts after the first, four writes in all.
                    if (retry < 3) {
                        LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write ${it.path}, retry: $retry")
                        flush(retry + 1)
                    }
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write ${it.path}")
                }
            }
        }
    }

    /**
     * 自分自身をリスト形式に変換
     */
    private fun serialize(): String {
        // Each record is followed by the separator, e.g. two events give
        // "{a}#ADFURIKUN_EVENT_QUEUE{b}#ADFURIKUN_EVENT_QUEUE". An empty queue writes an empty
        // file.
        var str = ""
        val i = iterator()
        while (i.hasNext()) {
            str += i.next().toString() + "#ADFURIKUN_EVENT_QUEUE"
        }
        return str
    }

    companion object {

        private var instances: ConcurrentHashMap<String, GlossomAdsFileBasedQueue>? = null

        @JvmStatic
        fun getInstance(
            name: String,
            context: Context?,
            handler: Handler?
        ): GlossomAdsFileBasedQueue? {
            if (instances == null) {
                instances = ConcurrentHashMap()
            }

            instances?.let {
                // A cached queue is returned even when context is null; a new one needs a context,
                // otherwise null.
                if (it.containsKey(name)) {
                    // Return already existing unique queue
                    val q = it[name]
                    if (q != null) return q
                }

                // Create new queue unique to name
                if (context != null) {
                    val path = context.applicationContext.cacheDir.absolutePath
                    val q = GlossomAdsFileBasedQueue(name, path, handler)
                    it[name] = q
                    return q
                }
            }
            return null
        }

        /**
         * ファイルから復元
         */
        private fun loadFromFile(q: GlossomAdsFileBasedQueue) {
            try {
                if (q.filePath.isBlank()) {
                    return
                }
                val fis = FileInputStream(q.filePath)
                val br = BufferedReader(InputStreamReader(fis))

                var s:String? = ""
                var sb = ""
                // readLine drops line breaks, so lines are joined with nothing between them.
                while (br.readLine().also { s = it } != null) {
                    sb += s
                }
                br.close()
                if (sb.isNotBlank()) {
                    // The trailing separator leaves a blank last piece, which isNotBlank skips.
                    val events = sb.split("#ADFURIKUN_EVENT_QUEUE")
                    events.forEach {
                        if (it.isNotBlank()) {
                            val obj = JSONObject(it)
                            // Each restored record is offered; the file is written once the
                            // restore is done.
                            q.offer(obj)
                        }
                    }
                }

            } catch (t: Exception) {
            }
        }
    }
}
