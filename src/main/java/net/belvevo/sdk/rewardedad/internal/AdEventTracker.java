/*
 * Sends ad tracking pings in the background on a dedicated HandlerThread that each instance starts
 * in its constructor and stops in dispose(). Callers pass collections of URI strings, optionally
 * expanded with macro values first. Each URI is parsed here on the calling thread, and the HTTP
 * request is queued to the worker thread, so requests run one at a time in the order they were
 * posted. Failures are only logged and never retried.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.vast.GenericMacroExpander;
import net.belvevo.sdk.rewardedad.internal.vast.MacroKeyValue;

public class AdEventTracker {
    private static final String TAG = "AdEventTracker";
    private final Context context;
    private final ConsoleLogger logger;
    private final Handler uiHandler;
    private final HandlerThread ioThread;
    private final Handler ioHandler;
    private final String ioThreadTag;

    public AdEventTracker(Context context,
                          UUID sessionId,
                          Looper uiHandleLooper,
                          ConsoleLogger logger) {
        this.context = context;
        this.logger = logger;
        // The thread name carries the session id, so each session's worker can be told apart, e.g.
        // "BelvevoRewardedAd_FrameLoader_" followed by the UUID string.
        this.ioThreadTag = String.format(
                Locale.ROOT,
                "BelvevoRewardedAd_FrameLoader_%s",
                sessionId.toString()
        );
        this.ioThread = new HandlerThread(ioThreadTag);
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not yet alive, so ioHandler would have no looper.
        this.ioThread.start();
        this.ioHandler = new Handler(this.ioThread.getLooper());
        this.uiHandler = new Handler(uiHandleLooper);
    }

    /**
     * True once the worker thread has ended, which is after dispose() has quit its looper.
     */
    private boolean isFinalized() {
        return !this.ioThread.isAlive();
    }

    private void sendTrackingEvent(final String uri) {
        // Null URIs, whether from the collection or from macro expansion, are skipped without a
        // log.
        if (uri == null) {
            return;
        }
        URL url;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            logger.prod().d(TAG, String.format(
                    Locale.ROOT,
                    "Event url invalid: `%s`.",
                    uri
            ));
            return;
        }
        logger.devel().d(TAG, String.format(
                Locale.ROOT,
                "Event scheduling: `%s`.",
                url
        ));
        // Only the request runs on the worker thread; a post made after dispose() is not run
        // because the looper has quit.
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.touch(url, HttpClient.ThroughType.ALL_2XX);
                    logger.devel().d(TAG, String.format(
                            Locale.ROOT,
                            "Event sent: `%s`.",
                            url
                    ));
                } catch (IOException | HttpStatusException e) {
                    logger.prod().d(TAG, String.format(
                            Locale.ROOT,
                            "Failed to send event: `%s`",
                            url
                    ));
                }
            }
        });
    }

    /**
     * quit() drops every event still queued and not yet sent, and returns false if the looper was
     * already gone; the result is only logged.
     */
    public void dispose() {
        logger.devel().d(TAG, String.format(
                Locale.ROOT,
                "ioThread#quit: %b",
                this.ioThread.quit()
        ));
    }

    public void sendTrackingEvents(Collection<String> uris) {
        if (uris == null) {
            return;
        }
        for (final String uri : uris) {
            sendTrackingEvent(uri);
        }
    }

    public void sendTrackingEvents(Collection<String> uris, MacroKeyValue macroKeyValue) {
        if (uris == null) {
            return;
        }
        // Each URI is expanded with the same macro values before it is parsed, so one
        // MacroKeyValue applies to the whole batch.
        for (final String uri : uris) {
            sendTrackingEvent(GenericMacroExpander.expand(uri, macroKeyValue));
        }
    }
}
