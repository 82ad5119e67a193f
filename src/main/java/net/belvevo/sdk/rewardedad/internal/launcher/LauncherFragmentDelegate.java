/*
 * Drives a headless launcher fragment that opens the full-screen rewarded ad activity once and
 * reports opening and closing to the session's event-bus subscriber. The first onResume starts the
 * activity for a result and calls onOpened. The started flag is saved to instance state, so a
 * later resume or a recreated fragment detaches itself instead of launching again.
 * onActivityResult unsubscribes the session, calls onClosed only for RESULT_OK on its own request
 * code, and detaches the fragment in every case.
 */
package net.belvevo.sdk.rewardedad.internal.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.UUID;

import net.belvevo.sdk.rewardedad.internal.EventBus;
import net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdActivity;
import net.belvevo.sdk.rewardedad.internal.BelvevoRewardedAdDelegate;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.ui.FragmentWrapper;

public class LauncherFragmentDelegate {
    private static final String TAG = "LauncherFragmentDelegate";
    private static final String STATE_ACTIVITY_STARTED = "net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentDelegate.STATE_ACTIVITY_STARTED";
    /**
     * Matched in onActivityResult so that only the result of the activity started here can trigger
     * onClosed.
     */
    private static final int REQUEST_CODE = 23724;

    private final FragmentWrapper<?> self;
    private final EventBus.Subscriber eventBusSubscriber;
    private final String frameId;
    private final UUID sessionId;
    private final ConsoleLogger logger;
    /**
     * Starts false or is restored from saved state; once it is true, this delegate never launches
     * again.
     */
    private boolean isFullscreenVideoActivityStarted;

    LauncherFragmentDelegate(
        FragmentWrapper<?> fragment, @Nullable Bundle savedInstanceState, String frameId,
        UUID sessionId, ConsoleLogger logger) {
        // The subscriber is looked up once, at construction; a null result makes onResume detach
        // without launching.
        this(fragment, savedInstanceState, frameId, sessionId, logger,
            EventBus.getInstance().getSubscriber(sessionId));
    }

    /**
     * Takes the subscriber directly instead of looking it up on the event bus.
     */
    LauncherFragmentDelegate(
        FragmentWrapper<?> fragment,
        @Nullable Bundle savedInstanceState,
        String frameId,
        UUID sessionId,
        ConsoleLogger logger,
        EventBus.Subscriber subscriber) {
        this.self = fragment;
        this.frameId = frameId;
        this.sessionId = sessionId;
        this.isFullscreenVideoActivityStarted =
            savedInstanceState != null && savedInstanceState.getBoolean(STATE_ACTIVITY_STARTED);
        this.logger = logger;
        this.eventBusSubscriber = subscriber;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ad activity is done with the session; this delegate keeps its own reference to the subscriber.
        EventBus.getInstance().unsubscribe(sessionId);
        // The finally block makes the detach happen even if onClosed throws.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            try {
                eventBusSubscriber
                        .onClosed(self.getActivity());
            } finally {
                if (!self.getParentFragmentManager().detachFragment(BelvevoRewardedAdDelegate.TAG_FRAGMENT)) {
                    logger.prod().d(TAG, "Fragment already detached.");
                }
            }
        } else {
            // Cancelled or unmatched results report nothing to the subscriber but still remove the
            // fragment.
            if (!self.getParentFragmentManager().detachFragment(BelvevoRewardedAdDelegate.TAG_FRAGMENT)) {
                logger.prod().d(TAG, "Fragment already detached.");
            }
        }
    }

    public void onResume() {
        // Covers a missing subscriber and also a resume after the activity was already started,
        // such as on returning from it or after recreation.
        if (eventBusSubscriber == null || isFullscreenVideoActivityStarted) {
            logger.prod().d(TAG,
                String.format(Locale.ROOT, "onResume cancelled. subscriber: `%s`, started: %b.",
                    eventBusSubscriber, isFullscreenVideoActivityStarted));
            if (!self.getParentFragmentManager().detachFragment(BelvevoRewardedAdDelegate.TAG_FRAGMENT)) {
                logger.prod().d(TAG, "Fragment already detached.");
            }
            return;
        };

        Context context = self.getContext();
        // Returns before the flag is set, so a later resume with a context can still launch.
        if (context == null) {
            logger.devel().d(TAG, "Context already released.");
            return;
        }

        // Set before the launch so that the resume following the activity's return takes the
        // detach branch.
        isFullscreenVideoActivityStarted = true;

        Intent intent = BelvevoRewardedAdActivity
                .createIntent(context, frameId, sessionId);
        self.startActivityForResult(intent, REQUEST_CODE);

        // onOpened is reported only after startActivityForResult has been called.
        eventBusSubscriber.onOpened();
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Persisted so that a recreated fragment restores the flag and does not relaunch the ad
        // activity.
        outState.putBoolean(STATE_ACTIVITY_STARTED, isFullscreenVideoActivityStarted);
    }
}
