/*
 * Plays a cached VAST video ad full screen, then can show a companion endcard in a WebView,
 * turning player, click, sound and close events into tracking pings and session callbacks. A
 * session UUID travels in the launching intent and picks the prepared assets and the event bus
 * subscriber for this ad. In onCreate, loading the player ends in vastPlayerBecameReady, which
 * sends the load events and starts playback. When playback ends, the reward is signalled, the
 * close button appears and the endcard may replace the video. Before that, Back does nothing and
 * the close button stays hidden, so the user cannot leave early through either.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.belvevo.sdk.rewardedad.R;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.player.VastPlayer;
import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;
import net.belvevo.sdk.rewardedad.internal.vast.MacroKeyValue;
import net.belvevo.sdk.rewardedad.internal.vast.Utils;
import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastMediaFile;
import net.belvevo.sdk.rewardedad.internal.vast.utils.Endcard;

public class BelvevoRewardedAdActivity extends AppCompatActivity {

    /**
     * Intent extra keys used by createIntent and read back in onCreate; both must be present or
     * onCreate throws.
     */
    private static final String EXTRA_SESSION_ID = "net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdActivity" +
            ".EXTRA_SESSION_ID";
    private static final String EXTRA_FRAME_ID = "net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdActivity" +
            ".EXTRA_FRAME_ID";
    private static final String TAG = "BelvevoRewardedAdActivity";
    private VastPlayer player;
    private VastAd vastAd;
    private VastMediaFile vastMediaFile;
    private AdEventTracker tracker;
    private Endcard endcard;

    private ViewFlipper viewFlipper;
    private FrameLayout videoContainer;
    private WebView endcardWebView;
    private WebViewClient webViewClient;
    private ImageButton soundToggleButton;
    private ImageButton closeButton;
    private AudioManager audioManager;
    private boolean isMuted = false;
    /**
     * Holds both focus-change codes from the listener and the request result from trySoundOn;
     * onRestart compares it with AUDIOFOCUS_GAIN to decide whether to ask for focus again.
     */
    private int soundFocusState = AudioManager.AUDIOFOCUS_NONE;
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // The state is recorded even while muted, so an unmute later still knows what focus
            // the app holds.
            soundFocusState = focusChange;

            if (isMuted) {
                return;
            }

            // Losses and any code not listed below fall through to OFF; only a full gain restores
            // full volume and a duckable loss lowers it.
            VastPlayer.SoundState newSoundState = VastPlayer.SoundState.OFF;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    newSoundState = VastPlayer.SoundState.ON_FULL;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    newSoundState = VastPlayer.SoundState.ON_DUCK;
                    break;
            }

            player.setSoundState(newSoundState);
        }
    };
    private EventBus.Subscriber eventBusSubscriber;
    private UUID sessionId;
    private File cachedVideoFile;
    private ConsoleLogger logger;

    private final VastPlayer.Listener videoListener = new VastPlayer.Listener() {
        @Override
        public void vastPlayerBecameReady() {
            onLoaded();
        }

        @Override
        public void vastPlayerEnded() {
            onVideoFinished();
        }

        @Override
        public void vastPlayerErrorOccurred(ErrorContainer errorContainer, List<String> errorTrackingUris) {
            // The ERRORCODE macro is added only for codes that are not custom; custom codes leave
            // that macro unset in the error URIs.
            MacroKeyValue macroKeyValue = createBaseMacroKeyValue();
            ErrorContainer.Code errorCode = errorContainer.errorCode;
            if (!errorCode.isCustom) {
                macroKeyValue.put("ERRORCODE", errorCode.getValueString());
            }

            sendTrackingEventsWithUrlValidation(errorTrackingUris, macroKeyValue);
            // The activity reports failure with the numeric code and then finishes as cancelled.
            failedToPlay(String.valueOf(errorContainer.errorCode.value));
        }

        @Override
        public void vastPlayerFailedReady(Exception e) {
            failedToPlay(e.getMessage());
        }

        @Override
        public void vastPlayerPaused() {
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("pause"), createBaseMacroKeyValue());
            logger.prod().d(TAG, "vastPlayerPaused");
        }

        @Override
        public void vastPlayerReachedComplete() {
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("complete"), createBaseMacroKeyValue());
            logger.prod().d(TAG, "vastPlayerReachedComplete");
        }

        @Override
        public void vastPlayerReachedFirstQuartile() {
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("firstQuartile"), createBaseMacroKeyValue());
            logger.prod().d(TAG, "vastPlayerReachedFirstQuartile");
        }

        @Override
        public void vastPlayerReachedMidpoint() {
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("midpoint"), createBaseMacroKeyValue());
            logger.prod().d(TAG, "vastPlayerReachedMidpoint");
        }

        @Override
        public void vastPlayerReachedProgressOffset(List<String> progressTrackingUris) {
            sendTrackingEventsWithUrlValidation(progressTrackingUris, createBaseMacroKeyValue());
        }

        @Override
        public void vastPlayerReachedThirdQuartile() {
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("thirdQuartile"), createBaseMacroKeyValue());
            logger.prod().d(TAG, "vastPlayerReachedThirdQuartile");
        }

        @Override
        public void vastPlayerResumed() {
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("resume"), createBaseMacroKeyValue());
            logger.prod().d(TAG, "vastPlayerResumed");
        }

        @Override
        public void vastPlayerStarted() {
            // Start events get the macros, while impression URIs are sent without them; the
            // subscriber learns of the start only after both are queued.
            sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("start"), createBaseMacroKeyValue());
            sendTrackingEventsWithUrlValidation(vastAd.impressions);
            eventBusSubscriber.onStarted();
        }
    };

    /**
     * Used for every failure path, so the caller sees RESULT_CANCELED, while a normal close in
     * onClose returns RESULT_OK.
     */
    private void cancelActivity() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shared by both shouldOverrideUrlLoading overloads, so every navigation inside the endcard
     * becomes a click: trackings first, then an external ACTION_VIEW, then the subscriber
     * callback.
     */
    private void clickEndcard(String uri) {
        sendTrackingEventsWithUrlValidation(endcard.getCompanionAdClickTrackings());
        startActivityOnClick(uri);
        eventBusSubscriber.onClicked();
        logger.prod().d(TAG, "clickEndcard");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureEndcardWebView(WebView endcardWebView, WebViewClient webViewClient) {
        WebSettings settings = endcardWebView.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        endcardWebView.setHorizontalScrollBarEnabled(false);
        endcardWebView.setHorizontalScrollbarOverlay(false);
        endcardWebView.setVerticalScrollBarEnabled(false);
        endcardWebView.setVerticalScrollbarOverlay(false);
        endcardWebView.setScrollContainer(false);

        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        endcardWebView.setBackgroundColor(Color.TRANSPARENT);

        endcardWebView.setWebViewClient(webViewClient);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getAbsolutePath());
        }
    }

    /**
     * Builds a fresh macro map for each event, so CACHEBUSTING and TIMESTAMP differ per ping. It
     * reads player and vastMediaFile, so it must not run before onCreate has set both.
     */
    private MacroKeyValue createBaseMacroKeyValue() {
        MacroKeyValue macroKeyValue = new MacroKeyValue();
        macroKeyValue.put("CACHEBUSTING", Utils.generateCacheBuster());
        macroKeyValue.put("CONTENTPLAYHEAD", Utils.toTimeString((int) player.getCurrentTime()));
        macroKeyValue.put("ASSETURI", vastMediaFile.uri);
        macroKeyValue.put("TIMESTAMP", Utils.getTimestamp());

        return macroKeyValue;
    }

    /**
     * The session UUID is stored as a string and parsed back with UUID.fromString in onCreate.
     */
    public static Intent createIntent(Context ctx, String frameId, UUID sessionId) {
        Intent intent = new Intent(ctx, BelvevoRewardedAdActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId.toString());
        intent.putExtra(EXTRA_FRAME_ID, frameId);
        return intent;
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The WebResourceRequest overload is rejected below API N; on those levels the
                // String overload handles navigation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }

                clickEndcard(request.getUrl().toString());

                // Returning true keeps the WebView from loading the clicked page itself.
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                clickEndcard(url);
                return true;
            }
        };
    }

    /**
     * Notifies the subscriber with the message, then ends the activity as cancelled.
     */
    private void failedToPlay(String msg) {
        eventBusSubscriber.onFailedToPlay(msg);
        cancelActivity();
    }

    /**
     * Counts the video as finished once it has ended or the player has been released; Back,
     * restart, stop and the flipper click all branch on this.
     */
    private boolean isFinishVideo() {
        return player.isEnded() || player.isReleased();
    }

    /**
     * Fixes the current orientation but uses the sensor variant, so the screen can still flip
     * between the two landscape or the two portrait directions.
     */
    private void lockScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Returns true for a null list, so callers still hand null on to the tracker. On the first URL
     * that java.net.URL rejects, the ad is failed and the activity finishes, and the list is not
     * sent.
     */
    private boolean notifyFailedToPlayIfInvalidUrlContained(List<String> urls) {
        if (urls == null) {
            return true;
        }
        for (String url : urls) {
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                failedToPlay(String.format(Locale.ROOT, "Illegal URL: `%s`.", url));
                return false;
            }
        }
        return true;
    }

    /**
     * Sends every close-type event with one shared macro map, then finishes with RESULT_OK.
     */
    private void onClose() {
        MacroKeyValue macroKeyValue = createBaseMacroKeyValue();
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("close"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("closeLinear"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("collapse"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("playerCollapse"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("exitFullscreen"), macroKeyValue);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs once the player is ready: the expand-type events go out first, then sound is requested,
     * and playback starts last.
     */
    private void onLoaded() {
        MacroKeyValue macroKeyValue = createBaseMacroKeyValue();
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("creativeView"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("expand"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("playerExpand"), macroKeyValue);
        sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("fullscreen"), macroKeyValue);
        logger.devel().d(TAG, "onLoaded (player#play)");
        trySoundOn();
        player.play();
    }

    /**
     * The reward callback fires here, before any endcard is shown. Audio focus is released because
     * only the video plays sound.
     */
    private void onVideoFinished() {
        closeButton.setVisibility(View.VISIBLE);
        eventBusSubscriber.onShouldReward();
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        logger.prod().d(TAG, "onVideoFinished");

        // When the endcard can show, the flipper switches to the WebView and its creativeView
        // trackings are sent; otherwise the video view stays in place.
        if (endcard.canShow()) {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(endcardWebView));
            sendTrackingEventsWithUrlValidation(endcard.getCompanionAdTrackingEvent("creativeView"), createBaseMacroKeyValue());
        }
    }

    private void sendTrackingEventsWithUrlValidation(List<String> urls) {
        if (notifyFailedToPlayIfInvalidUrlContained(urls)) {
            tracker.sendTrackingEvents(urls);
        }
    }

    private void sendTrackingEventsWithUrlValidation(List<String> urls, MacroKeyValue macroKeyValue) {
        if (notifyFailedToPlayIfInvalidUrlContained(urls)) {
            tracker.sendTrackingEvents(urls, macroKeyValue);
        }
    }

    private void startActivityOnClick(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Sound is turned on only when focus is granted and the user has not muted; otherwise the
     * player keeps its current sound state.
     */
    private void trySoundOn() {
        soundFocusState = audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (soundFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !isMuted) {
            player.setSoundState(VastPlayer.SoundState.ON_FULL);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the video is finished, and after that it closes like the close
        // button.
        if (isFinishVideo()) {
            onClose();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logger.devel().d(TAG, String.format(Locale.ROOT, "onConfigurationChanged: %s", newConfig));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webViewClient = createWebViewClient();

        // Locked before the layout is inflated, so the ad keeps the orientation it started in.
        lockScreenOrientation();

        setContentView(R.layout.activity_fluct_fullscreen_video);

        // Intent validation.
        if (!getIntent().hasExtra(EXTRA_SESSION_ID)) {
            // A missing extra throws, but a present session value that is not a UUID fails later
            // in UUID.fromString.
            throw new IllegalArgumentException("No sessionId in intent.");
        }
        if (!getIntent().hasExtra(EXTRA_FRAME_ID)) {
            throw new IllegalArgumentException("No frameId in intent.");
        }
        sessionId = UUID.fromString(getIntent().getStringExtra(EXTRA_SESSION_ID));
        String frameId = getIntent().getStringExtra(EXTRA_FRAME_ID);
        logger = new ConsoleLogger(frameId, sessionId);

        // getAndDelete consumes the assets, so a recreated activity for the same session finds
        // nothing and cancels.
        FullscreenVideoAssetHolder.Container container = FullscreenVideoAssetHolder.getInstance().getAndDelete(sessionId);
        if (container == null) {
            logger.prod().w(TAG, "No AssetContainer in AssetHolder");
            cancelActivity();
            return;
        }
        // The tracker is created before the subscriber check, so onDestroy disposes it even when
        // onCreate returns early here.
        tracker = new AdEventTracker(this, sessionId, getMainLooper(), logger);
        eventBusSubscriber = EventBus.getInstance().getSubscriber(sessionId);
        if (eventBusSubscriber == null) {
            logger.prod().w(TAG, "No EventBusSubscriber for current sessionId.");
            cancelActivity();
            return;
        }

        vastAd = container.getAd().getVast();
        vastMediaFile = container.getVastMediaFile();
        cachedVideoFile = container.getCachedVideoFile();

        this.viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        this.videoContainer = (FrameLayout) findViewById(R.id.video_container);
        this.endcardWebView = (WebView) findViewById(R.id.endcard_webview);
        this.soundToggleButton = (ImageButton) findViewById(R.id.sound_toggle_button);
        this.closeButton = (ImageButton) findViewById(R.id.close_button);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        soundToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The new state and icon are chosen from the old isMuted value before it flips:
                // unmuted gives OFF with the volume-off icon, then isMuted becomes true and "mute"
                // is tracked.
                VastPlayer.SoundState newSoundState = isMuted ? VastPlayer.SoundState.ON_FULL : VastPlayer.SoundState.OFF;
                player.setSoundState(newSoundState);

                int resourceId = isMuted ? R.drawable.ic_volume_up : R.drawable.ic_volume_off;
                soundToggleButton.setImageResource(resourceId);
                isMuted = !isMuted;

                // Tracking volume change.
                if (isMuted) {
                    sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("mute"), createBaseMacroKeyValue());
                } else {
                    sendTrackingEventsWithUrlValidation(vastAd.getVideoTrackingEventUris("unmute"), createBaseMacroKeyValue());
                }
            }
        });

        // Hidden until onVideoFinished makes it visible.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });

        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(videoContainer));
        viewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the flipper send the video click trackings and open the video
                // click-through URI, even after the video has finished.
                sendTrackingEventsWithUrlValidation(vastAd.getVideoClickTrackings());
                startActivityOnClick(vastAd.getVideoClickThroughUri());
                eventBusSubscriber.onClicked();
                logger.prod().d(TAG, "playerClicked");

                if (isFinishVideo()) {
                    logger.prod().d(TAG, "endcardClicked");
                }
            }
        });

        configureEndcardWebView(endcardWebView, webViewClient);
        // The endcard is rendered before the cache check, so it is prepared even when playback
        // then fails.
        endcard = new Endcard(vastAd, getResources().getDisplayMetrics());
        endcard.renderEndcard(endcardWebView);

        // A missing cached file fails the ad before any player is built, which leaves player null
        // for the lifecycle methods.
        if (!cachedVideoFile.exists() || !cachedVideoFile.isFile()) {
            failedToPlay("Internal error. Cache not exists.");
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(cachedVideoFile.getCanonicalPath());
        } catch (IOException e) {
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        // The player posts its callbacks on a main-looper Handler; load() leads to
        // vastPlayerBecameReady or vastPlayerFailedReady.
        player = new VastPlayer((PlayerView) findViewById(R.id.playerView), uri,
                new Handler(getMainLooper()), videoListener, vastAd, logger);
        player.load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These null checks cover an onCreate that stopped early before the player, audio manager
        // or tracker were set.
        if (player != null) {
            player.release();
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }

        if (tracker != null) {
            tracker.dispose();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back after the video ended with no endcard to show closes the ad right away.
        if (isFinishVideo() && !endcard.canShow()) {
            onClose();
            return;
        }

        // An unfinished video resumes, and focus is requested again unless the last recorded state
        // is a full gain.
        if (!isFinishVideo()) {
            player.play();
            if (soundFocusState != AudioManager.AUDIOFOCUS_GAIN) {
                trySoundOn();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pauses only an unfinished video, so an ended or released player is not touched;
        // onRestart resumes it.
        if (!isFinishVideo()) {
            player.pause();
        }
    }
}
