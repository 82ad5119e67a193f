/*
 * Downloads a video from a URL into the local CacheService on a background AsyncTask and reports
 * the cached File, or the failure, through a Listener. execute rejects a null URL, wraps the
 * caller's listener so the stored task reference is cleared before the caller is told, and starts
 * the task on the shared thread pool. The task reuses a file already cached for the same URL.
 * Otherwise it checks the HTTP status and declared size before streaming the body into the cache.
 * cancel stops the current task, after which the caller receives no callback.
 */
package net.belvevo.sdk.rewardedad.internal.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;

import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.rewardedad.internal.io.CacheService;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

/**
 * Download video from URL and cache it.
 */
public class VideoDownloader {
    /**
     * Carries one Error code saying why a download produced no cached file. The constructor is
     * private, so only this class creates these.
     */
    public static class VideoDownloaderException extends Exception {

        enum Error {
            INVALID_URL,
            INVALID_HTTP_STATUS,
            OVER_MAX_VIDEO_SIZE,
            CACHE_FAILURE,
        }

        private final Error mError;

        private VideoDownloaderException(Error error) {
            mError = error;
        }

        public Error getError() {
            return mError;
        }

    }

    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes, compared against the response's declared
     * Content-Length.
     */
    private static final int MAX_VIDEO_SIZE = (25 * 1024 * 1024);

    /**
     * The task currently running, or null. It is cleared by the wrapped listener when the task
     * finishes and by cancel.
     */
    private VideoDownloadTask mDownloadTask;
    private final ConsoleLogger logger;

    public VideoDownloader(final ConsoleLogger logger) {
        this.logger = logger;
    }

    /**
     * cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips onPostExecute, so
     * neither listener callback fires.
     */
    public void cancel() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    public void execute(final Context context, final URL url,
                        final Listener listener) {
        // A new CacheService is created on each call and handed to the task, which initializes it
        // lazily on the worker thread.
        final CacheService cacheService = new CacheService(context);
        if (url == null) {
            // A null URL fails at once on the calling thread with INVALID_URL, and no task is
            // started.
            listener.onFailure(new VideoDownloaderException(VideoDownloaderException.Error.INVALID_URL));
        } else {
            // The wrapper clears mDownloadTask before forwarding. A caller that starts a new
            // download from inside its callback therefore keeps that new task reference.
            mDownloadTask = new VideoDownloadTask(cacheService, logger, new Listener() {
                @Override
                public void onFailure(Exception exception) {
                    mDownloadTask = null;
                    listener.onFailure(exception);
                }

                @Override
                public void onSuccess(File cacheFile) {
                    mDownloadTask = null;
                    listener.onSuccess(cacheFile);
                }

            });
            VideoDownloadTask.execute(mDownloadTask, AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Listener.
     */
    public interface Listener {
        void onFailure(Exception exception);

        void onSuccess(File cachePath);
    }

    /**
     * The async task to execute video downloading.
     */
    static class VideoDownloadTask extends AsyncTask<String, Void, VideoDownloadTask.Result> {

        /**
         * async task result.
         */
        static class Result {

            private final File mCacheFilePath;
            private final Exception mException;

            /**
             * Holds either a cached file or an exception; onPostExecute treats a non-null file as
             * success.
             */
            Result(final File cacheFilePath, final Exception exception) {
                mCacheFilePath = cacheFilePath;
                mException = exception;
            }

            File getCacheFile() {
                return mCacheFilePath;
            }

            Exception getException() {
                return mException;
            }

        }

        private static final String TAG = "VideoDownloadTask";

        private final ConsoleLogger logger;

        private final CacheService mCacheService;
        private final Listener mListener;

        /**
         * constructor.
         *
         * @param cacheService {@link CacheService}.
         * @param listener     {@link Listener}.
         */
        public VideoDownloadTask(final CacheService cacheService, final ConsoleLogger logger,
                                 final Listener listener) {
            super();
            mCacheService = cacheService;
            mListener = listener;
            this.logger = logger;
        }

        static void execute(final VideoDownloadTask task,
                            final Executor executor,
                            final URL url) {
            task.executeOnExecutor(executor, url.toString());
        }

        @Override
        protected VideoDownloadTask.Result doInBackground(String... urlStrings) {
            HttpURLConnection connection = null;
            // Cache setup runs here, off the main thread. If initialize returns false, the
            // download ends with CACHE_FAILURE before any network access.
            if (!mCacheService.isInitialized()) {
                if (!mCacheService.initialize()) {
                    return new VideoDownloadTask.Result(
                            null, new VideoDownloaderException(VideoDownloaderException.Error.CACHE_FAILURE));
                }
            }
            URL url;
            try {
                url = new URL(urlStrings[0]);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            // A cache hit returns the stored file without opening a connection. The lookup is
            // repeated to obtain the file for the Result.
            if (mCacheService.getCacheFileWithTouch(url.toString()) != null) {
                logger.prod().d(TAG, "URL has already been cached.");
                return new VideoDownloadTask.Result(mCacheService.getCacheFileWithTouch(url.toString()), null);
            } else {
                logger.prod().d(TAG, "URL not cached yet.");
                try {
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        // The connection goes to HttpClient before getResponseCode, which sends
                        // the request, so anything set on it is in place for that request.
                        HttpClient.enchantUrlConnection(connection, null);
                        final int statusCode = connection.getResponseCode();
                        // Only 2xx statuses proceed; for example, 304 or 404 ends with
                        // INVALID_HTTP_STATUS.
                        if ((statusCode >= 200) && (statusCode < 300)) {
                            // Only the declared Content-Length is checked, and this happens before
                            // the body is read. A declared 30 MB (31,457,280 bytes) fails with
                            // OVER_MAX_VIDEO_SIZE without downloading anything.
                            if (connection.getContentLength() > MAX_VIDEO_SIZE) {
                                return new VideoDownloadTask.Result(
                                        null, new VideoDownloaderException(
                                        VideoDownloaderException.Error.OVER_MAX_VIDEO_SIZE));
                            } else {
                                final InputStream inputStream;
                                inputStream = new BufferedInputStream(connection.getInputStream());
                                try {
                                    // The stream is written into the cache under the URL string
                                    // key, and the file is then looked up again by that key. The
                                    // stream is closed in finally whether or not caching throws.
                                    mCacheService.putToCache(url.toString(), inputStream);
                                    return new VideoDownloadTask.Result(mCacheService.getCacheFileWithTouch(url.toString()), null);
                                } finally {
                                    inputStream.close();
                                }
                            }
                        } else {
                            return new VideoDownloadTask.Result(
                                    null, new VideoDownloaderException(
                                    VideoDownloaderException.Error.INVALID_HTTP_STATUS));
                        }
                    } catch (Exception ex) {
                        // Any exception from connecting, reading or caching becomes a failed
                        // Result instead of escaping the task.
                        return new VideoDownloadTask.Result(null, ex);
                    }
                } finally {
                    // Disconnect runs on every path once a connection was opened, including the
                    // early returns above.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(VideoDownloadTask.Result result) {
            // Runs on the main thread, and exactly one listener method is called for each
            // completed task.
            if (result.getCacheFile() != null) {
                mListener.onSuccess(result.getCacheFile());
            } else {
                mListener.onFailure(result.getException());
            }
        }
    }
}
