/*
 * Plays one local VAST video file with ExoPlayer inside a PlayerView and turns player events into
 * Listener calls. The constructor builds the player paused at full volume, together with a
 * file-backed media source. load prepares it, and the first READY state moves the lifecycle from
 * INITIALIZED to LOADED, builds a VastProgressTracker from the now known duration and reports
 * readiness. play and pause are honoured only in LOADED; they start or stop the tracker, whose
 * quartile and offset events are relayed to the listener. Player and load errors release
 * everything before the listener is told.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belvevo.sdk.rewardedad.internal.Util;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;
import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastHasOffsetTracking;

public class VastPlayer {
    private static final String TAG = "VastPlayer";

    /**
     * A callback listener to notify the player's event.
     */
    public interface Listener {
        void vastPlayerBecameReady();

        void vastPlayerErrorOccurred(ErrorContainer errorContainer, List<String> errors);

        void vastPlayerFailedReady(Exception e);

        void vastPlayerReachedProgressOffset(List<String> uris);

        void vastPlayerStarted();

        void vastPlayerPaused();

        void vastPlayerResumed();

        void vastPlayerReachedFirstQuartile();

        void vastPlayerReachedMidpoint();

        void vastPlayerReachedThirdQuartile();

        void vastPlayerReachedComplete();

        void vastPlayerEnded();
    }

    /**
     * Lifecycle state of the player.
     */
    private enum State {
        INITIALIZED,  // Initialized
        LOADED,       // Ready to Play
        ENDED,        // Ad finished
        RELEASED,     // Discarded
    }

    /**
     * SoundState of Player.
     */
    public enum SoundState {

        OFF(0.0F),
        ON_DUCK(0.3F),
        ON_FULL(1.0F);

        private final float volume;

        SoundState(float volume) {
            this.volume = volume;
        }

        float getVolume() {
            return volume;
        }
    }

    /**
     * Creates the player instance.
     */
    public interface IExoPlayerFactory {
        SimpleExoPlayer newInstance(final Context context);
    }

    // Parent elements
    private final PlayerView playerView;
    private final Handler handler;
    private final Listener listener;

    private final VastAd vastAd;
    private final ConsoleLogger logger;

    // Used resources
    private SimpleExoPlayer exoPlayer;
    private ProgressiveMediaSource mediaSource;

    // state of Play / Ended / Discarded, etc.
    private State state = State.INITIALIZED;

    /**
     * Stays null until the first READY state, so pause and play rely on the LOADED check to avoid
     * touching it earlier.
     */
    private VastProgressTracker progressTracker;

    /**
     * A callback handler for player.
     */
    private final Player.Listener eventListener = new Player.Listener() {

        // The player is released before the listener is told. The error is reported with the
        // general linear error code and the ad's error URIs.
        @Override
        public void onPlayerError(PlaybackException error) {
            release();

            listener.vastPlayerErrorOccurred(new ErrorContainer(ErrorContainer.Code.VAST_ERROR_GENERAL_LINEAR_ERROR, error.getMessage()), vastAd.errors);
        }

        // STATE_READY can arrive many times, for example after buffering, and onReady keeps only
        // the first. Any value outside the four known states throws.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    logger.devel().d(TAG, "STATE_BUFFERING");
                    break;
                case Player.STATE_IDLE:
                    logger.devel().d(TAG, "STATE_IDLE");
                    break;
                case Player.STATE_READY:
                    onReady();
                    break;
                case Player.STATE_ENDED:
                    onEnded();
                    break;
                default:
                    throw new IllegalStateException("Anomaly pattern detected!");
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            logger.prod().d(TAG, String.format(Locale.ROOT, "Timeline and/or manifest changed by reason of %d", reason));
        }
    };

    /**
     * A load failure of the local file releases the player and is reported as a failure to become
     * ready, not as a playback error.
     */
    private final MediaSourceEventListener sourceListener = new MediaSourceEventListener() {
        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, boolean wasCanceled) {
            release();

            listener.vastPlayerFailedReady(exception);
        }
    };

    /**
     * Each tracker event is logged at production level and forwarded unchanged to the matching
     * Listener method.
     */
    private final VastProgressTracker.Listener progressListener = new VastProgressTracker.Listener() {
        @Override
        public void videoViewStarted() {
            logger.prod().d(TAG, "videoViewStarted");
            listener.vastPlayerStarted();
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            logger.prod().d(TAG, "videoViewReachedFirstQuartile");
            listener.vastPlayerReachedFirstQuartile();
        }

        @Override
        public void videoViewReachedMidpoint() {
            logger.prod().d(TAG, "videoViewReachedMidpoint");
            listener.vastPlayerReachedMidpoint();
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            logger.prod().d(TAG, "videoViewReachedThirdQuartile");
            listener.vastPlayerReachedThirdQuartile();
        }

        @Override
        public void videoViewReachedComplete() {
            logger.prod().d(TAG, "videoViewReachedComplete");
            listener.vastPlayerReachedComplete();
        }

        @Override
        public void videoViewReachedProgressOffset(List<String> uris) {
            logger.prod().d(TAG, "videoViewReachedProgressOffset");
            listener.vastPlayerReachedProgressOffset(uris);
        }
    };

    /**
     * Concatenates the lists in argument order, skipping null ones. For example, [a], null, [b, c]
     * gives [a, b, c], and the result is always a new ArrayList.
     */
    private static <T> List<T> createJoinedList(List<T>... list) {
        final ArrayList<T> resultList = new ArrayList<>();
        for (final List<T> target : list) {
            if (target != null) {
                resultList.addAll(target);
            }
        }

        return resultList;
    }

    private void configureProgressTracker() {
        // Built here rather than in the constructor so that getDuration is read once the player is
        // ready. Polling goes through a HandlerDispatcher on the shared handler.
        progressTracker = new VastProgressTracker(progressListener, progressVideoPlayerDelegate, new HandlerDispatcher(handler), exoPlayer.getDuration());
        // Progress and timeSpentViewing offsets are merged into one list, so both kinds are
        // reported through vastPlayerReachedProgressOffset.
        final List<VastHasOffsetTracking> progressAndTimeSpentViewing = createJoinedList(
                vastAd.getOffsetTrackingEventUris("progress"),
                vastAd.getOffsetTrackingEventUris("timeSpentViewing")
        );
        for (final VastHasOffsetTracking offsetTracking : progressAndTimeSpentViewing) {
            progressTracker.addCustomProgress(offsetTracking.offset, offsetTracking.uri);
        }
    }

    /**
     * Configure the player according to {@link Util#exoPlayerFactory exoPlayerFactory},
     * or use the default player.
     *
     * @param context the context
     * @return player.
     */
    private static SimpleExoPlayer configurePlayer(final Context context) {
        // A non-null Util.exoPlayerFactory replaces the default SimpleExoPlayer with its
        // DefaultTrackSelector.
        if (Util.exoPlayerFactory != null) {
            return Util.exoPlayerFactory.newInstance(context);
        } else {
            return new SimpleExoPlayer.Builder(context)
                    .setTrackSelector(new DefaultTrackSelector(context))
                    .build();
        }
    }

    private void onReady() {
        // Guards against repeated READY states and against readiness after release.
        if (state != State.INITIALIZED) {
            return;
        }
        state = State.LOADED;
        configureProgressTracker();

        // exo -> vast player
        listener.vastPlayerBecameReady();
    }

    private void onEnded() {
        // An end before readiness, after release or a second time is ignored with a warning, so
        // vastPlayerEnded fires at most once.
        if (state != State.LOADED) {
            logger.prod().w(TAG, String.format(Locale.ROOT, "end is not permitted, current state is %s", state));
            return;
        }

        state = State.ENDED;
        listener.vastPlayerEnded();
    }

    /**
     * Separates the first play, which is reported through the tracker's started event, from later
     * plays, which report vastPlayerResumed.
     */
    private boolean isFirstPlayFired = false;
    /**
     * Position source for the tracker; it throws rather than reading a released player.
     */
    private final VastProgressTracker.VideoPlayer progressVideoPlayerDelegate = new VastProgressTracker.VideoPlayer() {
        @Override
        public long getCurrentPosition() {
            if (exoPlayer == null) {
                throw new IllegalStateException("Player already released");
            }
            return exoPlayer.getCurrentPosition();
        }
    };

    // #region  component constructor

    /**
     * Constructor.
     */
    public VastPlayer(PlayerView playerView, Uri uri, Handler handler, Listener listener, VastAd vastAd, ConsoleLogger logger
    ) {
        this.playerView = playerView;
        this.handler = handler;
        this.listener = listener;

        this.vastAd = vastAd;
        this.logger = logger;

        // The player is created paused, so preparing it in load does not start playback. play must
        // be called after the listener hears vastPlayerBecameReady.
        exoPlayer = configurePlayer(playerView.getContext());
        exoPlayer.addListener(eventListener);
        exoPlayer.setPlayWhenReady(false);
        setSoundState(SoundState.ON_FULL);

        playerView.setPlayer(exoPlayer);

        // FileDataSource reads local files, so uri must name a file on the device.
        final DataSource.Factory factory = new FileDataSource.Factory();
        mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri));
        // Media source events are posted through the same handler that the progress tracker uses.
        mediaSource.addEventListener(handler, sourceListener);
    }
    // #endregion

    // #region  getter

    public long getCurrentTime() {
        if (exoPlayer == null) {
            return 0L;  // player already released
        }

        return exoPlayer.getCurrentPosition();
    }

    public boolean isEnded() {
        return state == State.ENDED;
    }

    public boolean isReleased() {
        return state == State.RELEASED;
    }

    // #endregion

    /**
     * Load the video on demand.
     */
    public void load() {
        // Throws once released. prepare resets position and state, and playback still waits for
        // play because play-when-ready is false.
        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        exoPlayer.prepare(mediaSource, true, true);
    }

    /**
     * Pause.
     */
    public void pause() {
        // Calls outside LOADED, including after release, are logged and ignored rather than
        // throwing.
        if (state != State.LOADED) {
            logger.prod().w(TAG, String.format(Locale.ROOT, "pause is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        exoPlayer.setPlayWhenReady(false);
        // Stopping the tracker freezes quartile and offset reporting at the current position until
        // play starts it again.
        progressTracker.stop();

        listener.vastPlayerPaused();
    }

    /**
     * Play.
     */
    public void play() {
        if (state != State.LOADED) {
            logger.prod().w(TAG, String.format(Locale.ROOT, "play is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        exoPlayer.setPlayWhenReady(true);
        // start posts a fresh polling tick. On the first play that tick reports vastPlayerStarted,
        // because the start quartile sits at offset 0.
        progressTracker.start();

        // The first play only sets the flag; every later play, for example after a pause, reports
        // vastPlayerResumed.
        if (isFirstPlayFired) {
            listener.vastPlayerResumed();
        } else {
            isFirstPlayFired = true;
        }
    }

    /**
     * Release this player.
     */
    public void release() {
        // The state is set first and every step tolerates null fields, so release can be called
        // repeatedly, including from the error callbacks.
        state = State.RELEASED;

        // The tracker is stopped before exoPlayer is nulled, so pending ticks end on the stop flag
        // instead of reading the position.
        if (progressTracker != null) {
            progressTracker.stop();
        }

        playerView.setPlayer(null);

        if (mediaSource != null) {
            mediaSource.removeEventListener(sourceListener);
            mediaSource = null;
        }

        if (exoPlayer != null) {
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Change the volume.
     *
     * @param state the volume state.
     */
    public void setSoundState(SoundState state) {
        // Ignored after release; ON_FULL is applied in the constructor before any playback.
        if (exoPlayer == null) {
            return;  // player already released
        }
        exoPlayer.setVolume(state.getVolume());
    }
}
