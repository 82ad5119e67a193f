/*
 * Static helpers for the ad SDK: closing streams and readers, URL and Base64 text coding, JSON
 * text from a string map, a network check, stack-trace capture, dp-to-pixel conversion, SHA-1 hex
 * hashing, Base64-to-bitmap decoding and screen metrics. The methods share no state and can be
 * called in any order. Null or blank input gives an empty string, false, null or a default object
 * rather than an exception.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics

import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.experimental.and
import kotlin.jvm.JvmStatic

import org.json.JSONObject

object GlossomAdsUtils {

    /**
     * Each close overload ignores null and prints, rather than rethrows, any exception from close,
     * so it can run in a finally block without hiding an earlier exception.
     */
    @JvmStatic
    fun close(inputStream: InputStream?) {
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(out: OutputStream?) {
        if (out != null) {
            try {
                out.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(out: FileOutputStream?) {
        if (out != null) {
            try {
                out.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(reader: Reader?) {
        if (reader != null) {
            try {
                reader.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun decode(value: String?): String {
        // Form-decodes as UTF-8, so "a%20b+c" becomes "a b c". Only UnsupportedEncodingException
        // is caught here; other exceptions from the decoder reach the caller.
        var decodeStr = ""
        if (value != null && !value.isBlank()) {
            try {
                decodeStr = URLDecoder.decode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // 空
            }
        }

        return decodeStr
    }

    @JvmStatic
    fun decode64(value: String?): String {
        // Decodes with NO_WRAP and reads the bytes as UTF-8. Any exception, such as malformed
        // Base64, leaves the result empty.
        var strBase64 = ""
        if (value != null && !value.isBlank()) {
            try {
                val strArryBase64 = Base64.decode(value, Base64.NO_WRAP)
                strBase64 = String(strArryBase64, charset("UTF-8"))
            } catch (e: Exception) {
                // 空白文字列を返す
            }

        }
        return strBase64
    }

    @JvmStatic
    fun encode(value: String?): String {
        // Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c".
        var encodeStr = ""
        if (value != null && !value.isBlank()) {
            try {
                encodeStr = URLEncoder.encode(value, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // 空
            }

        }

        return encodeStr
    }

    @JvmStatic
    fun getJsonString(params: HashMap<String, String>?): String {
        // Copies every entry into a JSONObject and returns its text, for example {"k":"v"}. If
        // building fails, the error is logged and the result is still "".
        var strJson = ""
        if (params != null && !params.isEmpty()) {
            try {
                val json = JSONObject()
                for (key in params.keys) {
                    json.put(key, params[key])
                }
                strJson = json.toString()
            } catch (e: Exception) {
                LogUtil.detail_e("adfurikun", "*****error is " + e.message)
            }
        }
        return strJson
    }

    @JvmStatic
    fun isConnected(context: Context?) : Boolean {
        var isConnected = false
        if (context != null) {
            var manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 29 the active network counts only if its capabilities report a cellular,
            // Wi-Fi, Ethernet or VPN transport. Below 29, the NetworkInfo isConnected answer is
            // used. No active network gives false.
            if (Build.VERSION.SDK_INT >= 29) {
                var capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                if (capabilities != null &&
                        (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                    isConnected = true
                }
            } else {
                val info = manager.activeNetworkInfo
                if (info != null) {
                    isConnected = info.isConnected
                }
            }
        }
        return isConnected
    }

    @JvmStatic
    fun printStackTrace(e: Exception): String {
        // Writes the trace into an in-memory writer and returns it as text, for logging where only
        // a string fits.
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        pw.flush()
        val sStackTrace = sw.toString()
        pw.close()
        return sStackTrace
    }

    fun convertDpToPixel(context: Context, dp: Int): Float {
        // Scales by display density, so 16 dp at density 2.0 gives 32.0 px. The result is not
        // rounded.
        return dp * context.resources.displayMetrics.density
    }

    /**
     * Convert byte Array to hex string
     */
    private fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            // The byte is widened with sign extension, so the mask after the shift is needed. For
            // 0xAB (-85), the int 0xFFFFFFAB shifts to 0xFFFFFFFA, and the mask leaves 0xA, giving
            // 'a'.
            sb.append(toDigit((b.toInt() shr 4) and 0xF))
            // Masking keeps the low four bits: 0xAB gives 0xB, then 'b'. Each byte yields exactly
            // two lowercase characters.
            var lowNibble = b and 0xF.toByte()
            sb.append(toDigit(lowNibble.toInt()))
        }

        return sb.toString()
    }

    /**
     * Hex digit for a 4-bit value
     */
    private fun toDigit(hexDigit: Int): Char {
        // Valid only for 0..15; both calls mask to four bits first.
        return "0123456789abcdef"[hexDigit]
    }

    /**
     * Cryptographic hash function SHA1
     */
    fun convertToSHA1(text: String): String {
        var sha1: String? = null
        try {
            // Hashes the UTF-8 bytes and returns 40 hex characters (20 digest bytes). If the
            // algorithm is unavailable, the trace is printed and "" is returned.
            val instance = MessageDigest.getInstance("SHA-1")
            val messageBytes = text.toByteArray(Charset.forName("UTF-8"))
            instance.update(messageBytes, 0, messageBytes.size)
            sha1 = toHexString(instance.digest())
        } catch (e1: NoSuchAlgorithmException) {
            e1.printStackTrace()
        } catch (e2: UnsupportedEncodingException) {
            e2.printStackTrace()
        }

        return sha1?:""
    }

    /*
     * 引数のbase64文字列をbitmapに変換します
     * @param input base64文字列
     * @return bitmap
     */
    fun decodeBase64(input: String?): Bitmap? {
        if (input == null || input.isBlank()) {
            return null
        }

        // Malformed Base64 throws from this call uncaught. decodeByteArray returns null when the
        // bytes are not a decodable image. inMutable asks for a bitmap that can be changed after
        // decoding.
        val decodedBytes = Base64.decode(input, Base64.DEFAULT)
        val options = BitmapFactory.Options()
        options.inMutable = true
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, options)
    }

    /*
     * 渡されたcontextから画面サイズを取得します
     * @param context コンテキスト
     * @return 画面サイズ
     */
    fun getScreenSize(context: Context?): DisplayMetrics {
        val metrics = DisplayMetrics()

        // A null context or an exception yields a new DisplayMetrics whose fields are unset.
        if (context != null) {
            try {
                val resource = context.resources
                return resource.displayMetrics
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return metrics
    }

    fun isEmptyCollection(list: Collection<*>?) : Boolean {
        return list == null || list.isEmpty()
    }
}
