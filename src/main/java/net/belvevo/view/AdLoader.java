/*
 * load runs HttpClient.get on a new thread for each call. It builds the URL from
 * BuildConfig.AD_ENDPOINT and the URL-encoded frame id, then posts onLoaded or onFailed to the
 * main looper. A non-2xx status, a network error, or a body that is empty or blank all end in
 * onFailed.
 */
package net.belvevo.view;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.core.BuildConfig;

// Fetches the ad markup (HTML) of a frame from the Belvevo ad server, off the main thread; answers on the main thread.
final class AdLoader {

    interface Callback {
        void onLoaded(String markup);

        void onFailed(Exception e);
    }

    private AdLoader() {
    }

    static void load(final String frameId, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, the frame id "a b" becomes frameid=a+b, since URLEncoder
                    // encodes spaces as plus signs. A null frame id throws inside the try and so
                    // reaches onFailed.
                    final String markup = HttpClient.get(new URL(BuildConfig.AD_ENDPOINT + "?frameid="
                            + URLEncoder.encode(frameId, "UTF-8")), HttpClient.ThroughType.ALL_2XX);
                    // A 2xx reply holding only whitespace counts as no ad and reaches onFailed as
                    // an IOException.
                    if (markup.trim().isEmpty()) {
                        throw new IOException("No ad for frame " + frameId);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(markup);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(e);
                        }
                    });
                }
            }
        }).start();
    }
}
