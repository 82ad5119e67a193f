package net.belvevo.sdk.rewardedad;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import androidx.annotation.NonNull;

import net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdDelegate;

public class BelvevoRewardedAd {

    @NonNull
    private final BelvevoRewardedAdDelegate delegate;

    // region Constructors

    /**
     * The constructor without the main looper.
     *
     * @param frameId  Ad Unit ID.
     * @param listener Listener to handle an ad events.
     */
    public BelvevoRewardedAd(@NonNull String frameId, @NonNull Listener listener) {
        this(frameId, listener, Looper.getMainLooper());
    }

    /**
     * The interface to show a rewarded ad.
     *
     * @param frameId  Ad Unit ID.
     * @param listener Listener to handle an ad events.
     * @param looper   Looper to manage threads.
     */
    private BelvevoRewardedAd(@NonNull String frameId, @NonNull Listener listener, @NonNull Looper looper) {
        delegate = new BelvevoRewardedAdDelegate(this, frameId, listener, looper);
    }

    // endregion

    // region Public Methods

    /**
     * Return whether a rewarded ad is able to show or not.
     *
     * @return true if a rewarded ad is able to show.
     */
    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    /**
     * Try to load a rewarded ad.
     */
    public void load(@NonNull Activity activity) {
        delegate.load(activity);
    }

    /**
     * Try to load a rewarded ad.
     */
    public void load(@NonNull Fragment fragment) {
        delegate.load(fragment);
    }

    /**
     * Try to load a rewarded ad.
     */
    public void load(@NonNull androidx.fragment.app.Fragment fragment) {
        delegate.load(fragment);
    }

    /**
     * Overlay and start to play a rewarded ad.
     *
     * @param activity A activity to start an activity to overlay an ad.
     */
    public void show(@NonNull Activity activity) {
        delegate.show(activity);
    }

    /**
     * Overlay and start to play a rewarded ad.
     *
     * @param fragment A fragment to start an activity to overlay an ad.
     */
    public void show(@NonNull Fragment fragment) {
        delegate.show(fragment);
    }

    /**
     * Overlay and start to play a rewarded ad.
     *
     * @param fragment A fragment to start an activity to overlay an ad.
     */
    public void show(@NonNull androidx.fragment.app.Fragment fragment) {
        delegate.show(fragment);
    }

    // endregion

    // region Enum

    /**
     * BelvevoRewardedAd's state.
     */
    public enum State {
        /**
         * An instance is created.
         */
        INITIALIZED,

        /**
         * An instance is loading an ad.
         */
        LOADING,

        /**
         * An instance is loaded an ad.
         */
        LOADED,

        /**
         * An instance is playing ad.
         */
        PLAYING,

        /**
         * An instance is destroyed.
         */
        DESTROYED,
    }

    // endregion

    // region Listener

    /***
     * Listener for ad events.
     */
    public interface Listener {
        /**
         * Called when an instance original is loaded an ad.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onLoaded(@NonNull BelvevoRewardedAd ad);

        /**
         * Called if {@link BelvevoRewardedAd.Listener#onLoaded} was not called.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onLoadFailed(@NonNull BelvevoRewardedAd ad, @NonNull BelvevoRewardedAdException error);

        /**
         * Called when an instance original has started to play an ad.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onStarted(@NonNull BelvevoRewardedAd ad);

        /**
         * An ad playing was stopped because an error happens.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onPlaybackFailed(@NonNull BelvevoRewardedAd ad, @NonNull BelvevoRewardedAdException error);

        /**
         * Called if an instance original was opened an ad.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onOpened(@NonNull BelvevoRewardedAd ad);

        /**
         * Called when a rewarded ad is clicked.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onClicked(@NonNull BelvevoRewardedAd ad);

        /**
         * Called when the user should get a reward.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onShouldReward(@NonNull BelvevoRewardedAd ad);

        /**
         * Called when a rewarded ad will be closed.
         *
         * @param ad An instance which is used to load an ad.
         */
        void onClosed(@NonNull BelvevoRewardedAd ad);
    }

    // endregion
}
