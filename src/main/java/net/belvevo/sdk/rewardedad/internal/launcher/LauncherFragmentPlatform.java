/*
 * A headless platform fragment that carries a frame id and a session id in its arguments and hands
 * its lifecycle callbacks to a LauncherFragmentDelegate. createInstance stores the ids, and
 * onCreate reads them back and builds the delegate. onResume, onActivityResult and
 * onSaveInstanceState then forward to the delegate, so each of them relies on onCreate having run
 * first.
 */
package net.belvevo.sdk.rewardedad.internal.launcher;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.ui.FragmentWrapper;

public class LauncherFragmentPlatform extends Fragment {
    private final static String EXTRA_FRAME_ID = "net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentPlatform.EXTRA_FRAME_ID";
    private final static String EXTRA_SESSION_ID = "net.belvevo.sdk.rewardedad.internal.launcher.LauncherFragmentPlatform.EXTRA_SESSION_ID";

    private LauncherFragmentDelegate delegate;

    /**
     * The ids go into the arguments Bundle, which is kept across fragment recreation; the UUID is
     * stored as its string form.
     */
    public static LauncherFragmentPlatform createInstance(@NonNull String frameId, @NonNull UUID sessionId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_FRAME_ID, frameId);
        args.putString(EXTRA_SESSION_ID, sessionId.toString());

        LauncherFragmentPlatform fragment = new LauncherFragmentPlatform();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Supplies an empty View built from the container's context when one exists, and otherwise
        // from the inflater's context.
        return new View(container != null ? container.getContext() : inflater.getContext());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // delegate is assigned in onCreate, which runs before any result can be delivered to this
        // fragment.
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String frameId = getArguments().getString(EXTRA_FRAME_ID);
        // Parsed back from the string that createInstance wrote.
        UUID sessionId = UUID.fromString(getArguments().getString(EXTRA_SESSION_ID));
        ConsoleLogger logger = new ConsoleLogger(frameId, sessionId);

        // Rebuilt on every onCreate, including after recreation; the saved state passed here
        // restores the started flag.
        delegate = new LauncherFragmentDelegate(
            FragmentWrapper.from(LauncherFragmentPlatform.this),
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
        delegate.onSaveInstanceState(outState);
    }
}
