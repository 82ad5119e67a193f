/*
 * Performs blocking requests through HttpURLConnection's default GET. get and touch both go
 * through request, which applies the shared timeouts, checks the status and reads the whole body
 * into memory before disconnecting. get decodes that body as UTF-8, while touch reads it and
 * discards it.
 */
package net.belvevo.internal.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.sdk.core.BuildConfig;

public final class HttpClient {

    public enum ThroughType {
        ALL_2XX
    }

    private HttpClient() {
    }

    public static String get(URL url, ThroughType throughType) throws IOException, HttpStatusException {
        return new String(request(url, throughType), StandardCharsets.UTF_8);
    }

    public static void touch(URL url, ThroughType throughType) throws IOException, HttpStatusException {
        request(url, throughType);
    }

    /**
     * Must run before the response code is read, because timeouts and request properties only take
     * effect before the connection is made; a null map adds no headers.
     */
    public static void enchantUrlConnection(HttpURLConnection connection, Map<String, String> headers) {
        connection.setConnectTimeout(BuildConfig.HTTP_CONNECTION_TIME_OUT);
        connection.setReadTimeout(BuildConfig.HTTP_DATA_TIME_OUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    private static byte[] request(URL url, ThroughType throughType) throws IOException, HttpStatusException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            enchantUrlConnection(connection, null);
            int code = connection.getResponseCode();
            // For example, 204 passes, while 304 or 404 throws with that code before any body is
            // read; a null throughType skips the check.
            if (throughType == ThroughType.ALL_2XX && (code < 200 || code >= 300)) {
                throw new HttpStatusException(code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            // Runs on success and on every exception, so the connection is released even when the
            // status check throws.
            connection.disconnect();
        }
    }
}
