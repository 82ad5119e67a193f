/*
 * Packs its arguments into the fields inherited from GlossomAdsLoader, and its task override turns
 * the connection's status code into the response's success flag and error message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.net.HttpURLConnection

/** Sends one event request; a 2xx answer counts as success. */
class GlossomAdsDataLoader(
    listener: OnLoaderFinishListener,
    url: String,
    method: HttpMethod,
    params: String?,
    readTimeoutMs: Int,
    connectTimeoutMs: Int,
    bodyCompression: Int,
) : GlossomAdsLoader() {
    /**
     * For requests without a body; params stays null.
     */
    constructor(listener: OnLoaderFinishListener, url: String, method: HttpMethod, readTimeoutMs: Int, connectTimeoutMs: Int, bodyCompression: Int) :
        this(listener, url, method, null, readTimeoutMs, connectTimeoutMs, bodyCompression)

    init {
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mParamsString = params
        mReadTimeout = readTimeoutMs
        mConnectionTimeout = connectTimeoutMs
        mBodyCompression = bodyCompression
    }

    override fun task(connection: HttpURLConnection?, response: GlossomAdsResponse, paramString: String?) {
        // With no connection the response is left untouched, so success keeps its false default.
        val code = connection?.responseCode ?: return
        response.responseCode = code
        // E.g. 204 succeeds, while 302 fails with the message "response code 302".
        response.success = code in 200..299
        if (!response.success) response.errorMessage = "response code $code"
    }
}
