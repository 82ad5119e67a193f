/*
 * Loads the video creative for an in-stock rewarded ad. load() asks the ad's VAST data for a media
 * file suited to the device through the selector. It turns that file's URI into a URL and hands it
 * to the VideoDownloader. On success the downloaded file is stored with the frame id, session id,
 * ad and chosen media file in the FullscreenVideoAssetHolder singleton, and only then is
 * onLoadSucceeded called. Any download error reaches the callback wrapped in a LoadFailed
 * exception.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.network.VideoDownloader;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastMediaFile;
import net.belvevo.sdk.rewardedad.internal.vast.utils.VastMediaFileSelector;

public class CreativeLoader {

    private static final String TAG = "CreativeLoader";
    private final Context context;
    private final String frameId;
    private final UUID sessionId;
    private final ParamsResolver.Resolved params;
    private final RewardedAd.InStock ad;
    private final ConsoleLogger logger;
    private final Callback callback;
    private final VideoDownloader videoDownloader;
    private VastMediaFileSelector vastMediaFileSelector;

    public CreativeLoader(Context context,
                          String frameId,
                          UUID sessionId,
                          ParamsResolver.Resolved params,
                          RewardedAd.InStock ad,
                          ConsoleLogger logger,
                          Callback callback) {
        // The public constructor supplies a new VideoDownloader sharing this logger and a default
        // VastMediaFileSelector; the private one accepts both ready-made.
        this(
                context,
                frameId,
                sessionId,
                params,
                ad,
                logger,
                callback,
                new VideoDownloader(logger),
                new VastMediaFileSelector()
        );
    }

    private CreativeLoader(Context context,
                           String frameId,
                           UUID sessionId,
                           ParamsResolver.Resolved params,
                           RewardedAd.InStock ad,
                           ConsoleLogger logger,
                           Callback callback,
                           VideoDownloader videoDownloader,
                           VastMediaFileSelector vastMediaFileSelector) {
        this.context = context;
        this.frameId = frameId;
        this.sessionId = sessionId;
        this.params = params;
        this.ad = ad;
        this.logger = logger;
        this.callback = callback;
        this.videoDownloader = videoDownloader;
        this.vastMediaFileSelector = vastMediaFileSelector;
    }

    private void onVideoDownloaded(VastMediaFile selectedVastMediaFile, File videoSrc) {
        logger.devel().d(TAG, String.format(
                Locale.ROOT,
                "onVideoDownloaded: %s",
                videoSrc
        ));
        // The asset is stored before the success callback, so code reacting to onLoadSucceeded can
        // already fetch it from the holder.
        FullscreenVideoAssetHolder
                .getInstance()
                .put(
                        frameId,
                        sessionId,
                        ad,
                        videoSrc,
                        selectedVastMediaFile
                );
        callback.onLoadSucceeded();
    }

    public void load() {
        // This can be null when no media file fits; the null URL then goes to the downloader,
        // which reports the failure.
        VastMediaFile selectedVastMediaFile = ad.getVast()
                .getAppropriateMediaFile(context, vastMediaFileSelector);
        logger.devel().d(TAG, String.format(
                Locale.ROOT,
                "selectedVastMediaFile: %s",
                selectedVastMediaFile
        ));
        URL uri = null;
        if (selectedVastMediaFile != null) {
            try {
                uri = new URL(selectedVastMediaFile.uri);
            } catch (MalformedURLException e) {
                // uri stays null: the downloader reports INVALID_URL and the load fails.
            }
        }
        // The outcome arrives only through the listener; load() itself returns before the download
        // ends and reports nothing directly.
        videoDownloader.execute(
                context,
                uri,
                new VideoDownloader.Listener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The downloader's exception is kept as the cause, so callers get one
                        // exception type that still holds the original error.
                        callback.onLoadFailed(new BelvevoRewardedAdException.LoadFailed(e));
                    }

                    @Override
                    public void onSuccess(File videoSrc) {
                        onVideoDownloaded(selectedVastMediaFile, videoSrc);
                    }
                }
        );
    }

    public interface Callback {
        void onLoadSucceeded();
        void onLoadFailed(BelvevoRewardedAdException e);
    }
}
