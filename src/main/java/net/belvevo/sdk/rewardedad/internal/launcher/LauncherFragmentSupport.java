/*
 * The AndroidX counterpart of the platform launcher fragment. It stores the frame id and session
 * id in its arguments, builds a LauncherFragmentDelegate in onCreate, and forwards resume,
 * activity-result and save-state callbacks to it. It creates no view, so it stays headless, and
 * the delegate does all launching and detaching.
 */
package net.belvevo.sdk.rewardedad.internal.launcher;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.UUID;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.ui.FragmentWrapper;

public class LauncherFragmentSupport extends Fragment {
    /**
     * The keys are distinct from the platform fragment's keys, but each class reads only the keys
     * it wrote.
     */
    private static final String EXTRA_FRAME_ID = "net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentSupport.EXTRA_FRAME_ID";
    private static final String EXTRA_SESSION_ID = "net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentSupport.EXTRA_SESSION_ID";

    private LauncherFragmentDelegate delegate;

    /**
     * The ids live in the arguments so that onCreate can recover them after the fragment is
     * recreated.
     */
    public static LauncherFragmentSupport createInstance(@NonNull String frameId, @NonNull UUID sessionId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_FRAME_ID, frameId);
        args.putString(EXTRA_SESSION_ID, sessionId.toString());

        LauncherFragmentSupport fragment = new LauncherFragmentSupport();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String frameId = getArguments().getString(EXTRA_FRAME_ID);
        // Parsed from the string form written by createInstance.
        UUID sessionId = UUID.fromString(getArguments().getString(EXTRA_SESSION_ID));
        ConsoleLogger logger = new ConsoleLogger(frameId, sessionId);

        // The saved state is passed through so that the delegate knows whether the ad activity was
        // already started before recreation.
        delegate = new LauncherFragmentDelegate(
            FragmentWrapper.from(LauncherFragmentSupport.this),
            savedInstanceState,
            frameId, sessionId, logger);
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after super so the delegate's flag is added to the same outState the framework
        // saves.
        delegate.onSaveInstanceState(outState);
    }
}
