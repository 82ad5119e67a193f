/*
 * Runs one rewarded ad through its whole lifecycle, with state moving from INITIALIZED to LOADING,
 * LOADED, PLAYING and DESTROYED. A load call passes preLoad, then chains callbacks:
 * ParamsResolver, then paramsCallback, then FrameLoader, then onAdReceived, then CreativeLoader,
 * then creativeCallback and onAssetReady. A show call passes preShow, subscribes to the event bus
 * under this session id and attaches a launcher fragment; playback events return through
 * eventBusSubscriber. Every load error, every playback error and every close sets DESTROYED, so a
 * used or failed instance only reports AlreadyUsed afterwards.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.UUID;

import net.belvevo.sdk.rewardedad.BelvevoRewardedAd;
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.launcher.FragmentManagerWrapper;
import net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentPlatform;
import net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentSupport;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

/**
 * Holds the per-ad state behind a BelvevoRewardedAd and reports every outcome to its listener,
 * with self passed as the ad argument.
 */
public class BelvevoRewardedAdDelegate {
    private static final String TAG = "BelvevoRewardedAdDelegate";

    /**
     * The same tag is used for both the platform and the support launcher fragment when it is
     * attached.
     */
    public static final String TAG_FRAGMENT =
            "net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragment";

    private final BelvevoRewardedAd self;
    /**
     * Generated once per delegate and passed to the logger, the loaders, the launcher fragments
     * and eventBus.subscribe, tying all of them to this one ad instance.
     */
    private final UUID sessionId;
    private final String frameId;
    private final BelvevoRewardedAd.Listener listener;
    private final Looper mainLooper;
    private final EventBus eventBus;
    private final ConsoleLogger logger;
    private final NetworkTypeResolver networkType;

    /**
     * Routes the creative download result to onAssetLoadFailed or onAssetReady, the last step of a
     * load.
     */
    private final CreativeLoader.Callback creativeCallback = new CreativeLoader.Callback() {
        @Override
        public void onLoadFailed(@NonNull BelvevoRewardedAdException exception) {
            onAssetLoadFailed(exception);
        }

        @Override
        public void onLoadSucceeded() {
            onAssetReady();
        }
    };

    /**
     * Routes a successful resolve to onParamsResolved, which starts the frame fetch, and a failed
     * one to the load error path.
     */
    private final ParamsResolver.Callback paramsCallback = new ParamsResolver.Callback() {
        @Override
        public void onResolveFailed(@NonNull BelvevoRewardedAdException exception) {
            onParamsResolveFailed(exception);
        }

        @Override
        public void onResolved(@NonNull Context context, @NonNull ParamsResolver.Resolved params) {
            onParamsResolved(context, params);
        }
    };

    /**
     * Registered only in preShow after state becomes PLAYING. It maps bus events to this
     * delegate's handlers, and the activity given to onClosed is not used.
     */
    private final EventBus.Subscriber eventBusSubscriber = new EventBus.Subscriber() {
        @Override
        public void onClicked() {
            BelvevoRewardedAdDelegate.this.onClicked();
        }

        @Override
        public void onClosed(@NonNull Activity activity) {
            BelvevoRewardedAdDelegate.this.onClosed();
        }

        @Override
        public void onFailedToPlay(@NonNull String description) {
            onPlaybackFailed(description);
        }

        @Override
        public void onOpened() {
            BelvevoRewardedAdDelegate.this.onOpened();
        }

        @Override
        public void onShouldReward() {
            BelvevoRewardedAdDelegate.this.onRewarded();
        }

        @Override
        public void onStarted() {
            BelvevoRewardedAdDelegate.this.onStarted();
        }
    };

    /**
     * Changed only on the main flow's transitions; isAvailable, preLoad, preShow and onAssetReady
     * all branch on it.
     */
    @NonNull
    private BelvevoRewardedAd.State state = BelvevoRewardedAd.State.INITIALIZED;
    /**
     * Unix seconds taken from the received ad. It is cleared on each accepted load so that preShow
     * never checks the expiry of a previous ad.
     */
    @Nullable
    private Long expiredAt = null;

    public BelvevoRewardedAdDelegate(@NonNull BelvevoRewardedAd self,
                                   @NonNull String frameId,
                                   @NonNull BelvevoRewardedAd.Listener listener,
                                   @NonNull Looper mainLooper) {
        // The public constructor binds the shared EventBus instance and a default
        // NetworkTypeResolver.
        this(
                self,
                frameId,
                listener,
                mainLooper,
                EventBus.getInstance(),
                new NetworkTypeResolver()
        );
    }

    private BelvevoRewardedAdDelegate(@NonNull BelvevoRewardedAd self,
                                    @NonNull String frameId,
                                    @NonNull BelvevoRewardedAd.Listener listener,
                                    @NonNull Looper mainLooper,
                                    @NonNull EventBus eventBus,
                                    @NonNull NetworkTypeResolver networkType) {
        this.self = self;
        this.sessionId = UUID.randomUUID();
        this.frameId = frameId;
        this.listener = listener;
        this.mainLooper = mainLooper;
        this.eventBus = eventBus;
        // The logger needs sessionId, so the id must be assigned before this line.
        this.logger = new ConsoleLogger(frameId, sessionId);
        this.networkType = networkType;

        // Runs after every field is set, because its error path calls notifyLoadError, which uses
        // the logger and the listener.
        validateParams(frameId, listener);
    }

    @NonNull
    private LauncherFragmentPlatform createPlatformFragment() {
        return LauncherFragmentPlatform.createInstance(frameId, sessionId);
    }

    @NonNull
    private LauncherFragmentSupport createSupportFragment() {
        return LauncherFragmentSupport.createInstance(frameId, sessionId);
    }

    /**
     * Whole seconds to match expiredAt; for example 5,999 ms gives 5.
     */
    private static long getUnixEpoch() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * State is set before the listener runs, so a listener that calls isAvailable or load from
     * inside onLoadFailed already sees DESTROYED.
     */
    private void notifyLoadError(@NonNull BelvevoRewardedAdException exception) {
        logger.prod().e(TAG, String.format(Locale.ROOT, "onLoadFailed: %s", exception.toString()));

        state = BelvevoRewardedAd.State.DESTROYED;
        listener.onLoadFailed(self, exception);
    }

    private void notifyPlaybackError(@NonNull BelvevoRewardedAdException exception) {
        logger.prod().e(TAG, String.format(Locale.ROOT, "onPlaybackFailed: %s", exception.toString()));

        state = BelvevoRewardedAd.State.DESTROYED;
        listener.onPlaybackFailed(self, exception);
    }

    private void onAdLoadFailed(@NonNull BelvevoRewardedAdException exception) {
        notifyLoadError(exception);
    }

    private void onAdReceived(@NonNull Context context,
                              @NonNull RewardedAd.InStock ad,
                              @NonNull ParamsResolver.Resolved params) {
        // Stored before the creative loads. isAvailable stays false until onAssetReady moves the
        // state to LOADED.
        expiredAt = ad.getExpiredAt();

        new CreativeLoader(
                context,
                frameId,
                sessionId,
                params,
                ad,
                logger,
                creativeCallback
        ).load();
    }

    private void onAssetLoadFailed(@NonNull BelvevoRewardedAdException exception) {
        notifyLoadError(exception);
    }

    /**
     * Only LOADING may become LOADED. DESTROYED means an earlier error already ended this
     * instance, so a late success is logged and dropped without calling the listener. Any other
     * state throws.
     */
    private void onAssetReady() {
        if (state == BelvevoRewardedAd.State.DESTROYED) {
            logger.prod().d(TAG, "onAssetReady: Instance already destroyed.");
        } else if (state == BelvevoRewardedAd.State.LOADING) {
            state = BelvevoRewardedAd.State.LOADED;
            logger.prod().d(TAG, "onLoaded");
            listener.onLoaded(self);
        } else {
            throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    private void onClicked() {
        logger.prod().d(TAG, "onClicked");
        listener.onClicked(self);
    }

    /**
     * Closing ends the instance; a later load or show reports AlreadyUsed.
     */
    private void onClosed() {
        state = BelvevoRewardedAd.State.DESTROYED;
        logger.prod().d(TAG, "onClosed");
        listener.onClosed(self);
    }

    private void onOpened() {
        logger.prod().d(TAG, "onOpened");
        listener.onOpened(self);
    }

    private void onParamsResolveFailed(@NonNull BelvevoRewardedAdException exception) {
        notifyLoadError(exception);
    }

    /**
     * The FrameLoader callback is created inline because onAdReceived also needs these resolved
     * params for the creative load.
     */
    private void onParamsResolved(@NonNull Context context, @NonNull ParamsResolver.Resolved params) {
        new FrameLoader(
                context,
                frameId,
                sessionId,
                params,
                mainLooper,
                logger,
                new FrameLoader.Callback() {
                    @Override
                    public void onLoadFailed(@NonNull BelvevoRewardedAdException exception) {
                        onAdLoadFailed(exception);
                    }

                    @Override
                    public void onLoadSucceeded(@NonNull Context context, @NonNull RewardedAd.InStock ad) {
                        onAdReceived(context, ad, params);
                    }
                }
        ).load();
    }

    private void onPlaybackFailed(@NonNull String description) {
        // Bus playback failures arrive as plain text and are wrapped as PlayFailed before going
        // through the shared playback error path.
        notifyPlaybackError(new BelvevoRewardedAdException.PlayFailed(description));
    }

    private void onRewarded() {
        logger.prod().d(TAG, "onRewarded");
        listener.onShouldReward(self);
    }

    private void onStarted() {
        logger.prod().d(TAG, "onStarted");
        listener.onStarted(self);
    }

    /**
     * Accepts INITIALIZED, and LOADED as a reload, only while a network type is reported.
     * Acceptance clears expiredAt and sets LOADING. Any rejection goes through notifyLoadError and
     * sets DESTROYED. For example, calling load again while LOADING reaches the default case and
     * reports NotAvailable, and the pending onAssetReady then finds DESTROYED and stays silent.
     */
    private boolean preLoad(@NonNull Context context) {
        logger.prod().d(TAG, "BelvevoRewardedAd#load");

        BelvevoRewardedAdException e;
        switch (state) {
            case INITIALIZED:
            case LOADED:
                if (state == BelvevoRewardedAd.State.LOADED) {
                    logger.prod().d(TAG, "Reload detected.");
                }

                if (networkType.getNetworkType(context) != null) {
                    expiredAt = null;
                    state = BelvevoRewardedAd.State.LOADING;
                    return true;
                } else {
                    e = new BelvevoRewardedAdException.Offline();
                }
                break;
            case DESTROYED:
                e = new BelvevoRewardedAdException.AlreadyUsed();
                break;
            default:
                e = new BelvevoRewardedAdException.NotAvailable();
        }

        notifyLoadError(e);

        return false;
    }

    /**
     * Checks run in this order: destroyed, not loaded or no expiry, expired, offline. For example,
     * with expiredAt of 100 and a current epoch of 100 the ad is Expired, because the test is
     * inclusive. Any rejection ends the instance through notifyPlaybackError.
     */
    private boolean preShow(@NonNull Context context) {
        logger.prod().d(TAG, "BelvevoRewardedAd#show");

        BelvevoRewardedAdException e;
        if (state == BelvevoRewardedAd.State.DESTROYED) {
            e = new BelvevoRewardedAdException.AlreadyUsed();
        } else if (state != BelvevoRewardedAd.State.LOADED || expiredAt == null) {
            e = new BelvevoRewardedAdException.NotAvailable();
        } else if (expiredAt <= getUnixEpoch()) {
            e = new BelvevoRewardedAdException.Expired();
        } else {
            if (networkType.getNetworkType(context) != null) {
                state = BelvevoRewardedAd.State.PLAYING;

                // Subscribing only after state becomes PLAYING means no bus events reach this
                // delegate before a show is accepted.
                eventBus.subscribe(sessionId, eventBusSubscriber);

                return true;
            }

            e = new BelvevoRewardedAdException.Offline();
        }

        notifyPlaybackError(e);

        return false;
    }

    /**
     * Both parameters are annotated NonNull, so the null branches only handle callers that ignore
     * the annotations. Either null value ends the instance as a load error with an Other
     * exception.
     */
    private void validateParams(@Nullable String frameId,
                                @Nullable BelvevoRewardedAd.Listener listener) {
        BelvevoRewardedAdException exception;
        if (frameId == null) {
            state = BelvevoRewardedAd.State.DESTROYED;
            exception = new BelvevoRewardedAdException.Other("FrameID is invalid.");
        } else if (listener == null) {
            state = BelvevoRewardedAd.State.DESTROYED;
            exception = new BelvevoRewardedAdException.Other("Listener is must be non-null.");
        } else {
            return;
        }

        notifyLoadError(exception);
    }

    /**
     * True only between onAssetReady and the next show, reload, error or close, each of which
     * moves state away from LOADED.
     */
    public boolean isAvailable() {
        return state == BelvevoRewardedAd.State.LOADED;
    }

    /**
     * The activity serves both as the context for the network check and as the host passed to
     * ParamsResolver.
     */
    public void load(@NonNull Activity activity) {
        Context context = activity;

        if (!preLoad(context)) {
            return;
        }

        new ParamsResolver(
                context,
                activity,
                logger,
                networkType,
                paramsCallback
        ).resolve();
    }

    public void load(@NonNull Fragment fragment) {
        Context context;
        // Fragment.getContext exists only from API 23; on older platforms the host activity is
        // used as the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = fragment.getContext();
        } else {
            context = fragment.getActivity();
        }

        if (!preLoad(context)) {
            return;
        }

        new ParamsResolver(
                context,
                fragment,
                logger,
                networkType,
                paramsCallback
        ).resolve();
    }

    public void load(@NonNull androidx.fragment.app.Fragment fragment) {
        // requireContext throws if the fragment is not attached, before any state changes.
        Context context = fragment.requireContext();

        if (!preLoad(context)) {
            return;
        }

        new ParamsResolver(
                context,
                fragment,
                logger,
                networkType,
                paramsCallback
        ).resolve();
    }

    public void show(@NonNull Activity activity) {
        // The wrapper's type decides which launcher fragment class is attached. Its context is
        // used for the network check in preShow.
        FragmentManagerWrapper wrapper = FragmentManagerWrapper.from(activity);

        Context context = wrapper.getContext();
        if (!preShow(context)) {
            return;
        }

        // A Support wrapper takes the androidx launcher fragment; any other wrapper is cast to
        // Framework and takes the platform launcher fragment.
        if (wrapper instanceof FragmentManagerWrapper.Support) {
            logger.prod().d(TAG, "FragmentActivity detected.");

            FragmentManagerWrapper.Support support = (FragmentManagerWrapper.Support) wrapper;

            support.attachFragment(createSupportFragment(), TAG_FRAGMENT);
        } else {
            logger.prod().d(TAG, "Platform activity detected.");

            FragmentManagerWrapper.Framework framework = (FragmentManagerWrapper.Framework) wrapper;

            framework.attachFragment(createPlatformFragment(), TAG_FRAGMENT);
        }
    }

    public void show(@NonNull Fragment fragment) {
        FragmentManagerWrapper wrapper = FragmentManagerWrapper.from(fragment);

        Context context = wrapper.getContext();
        if (!preShow(context)) {
            return;
        }

        // The check here is the reverse of show(Activity): Framework is tested first and every
        // other wrapper is treated as Support.
        if (wrapper instanceof FragmentManagerWrapper.Framework) {
            logger.prod().d(TAG, "Platform fragment detected.");

            FragmentManagerWrapper.Framework framework = (FragmentManagerWrapper.Framework) wrapper;

            framework.attachFragment(createPlatformFragment(), TAG_FRAGMENT);
        } else {
            logger.prod().d(TAG, "Support fragment detected.");

            FragmentManagerWrapper.Support support = (FragmentManagerWrapper.Support) wrapper;

            support.attachFragment(createSupportFragment(), TAG_FRAGMENT);
        }
    }

    public void show(@NonNull androidx.fragment.app.Fragment fragment) {
        // For an androidx fragment the wrapper is always the Support type, so no type check is
        // needed.
        FragmentManagerWrapper.Support wrapper = FragmentManagerWrapper.from(fragment);

        Context context = wrapper.getContext();
        if (!preShow(context)) {
            return;
        }

        logger.prod().d(TAG, "Support fragment detected.");

        wrapper.attachFragment(createSupportFragment(), TAG_FRAGMENT);
    }
}
