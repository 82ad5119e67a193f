/*
 * Measures the visible display frame of a window's decor view and reports it to a callback. The
 * Activity and fragment constructors reduce to the Window constructor. The first valid rect is
 * cached, and later resolve() calls reuse it. Every resolve() call invokes the callback
 * synchronously, passing null while nothing has been resolved.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

public class AppAreaResolver {

    private static final String TAG = "AppAreaResolver";

    private final ConsoleLogger logger;
    private final Window window;
    private final Callback callback;
    /**
     * Null until a rect with positive width and height is found, so a failed attempt leaves room
     * for a retry on the next resolve().
     */
    private Rect resolved = null;

    public AppAreaResolver(Activity activity, ConsoleLogger logger, Callback callback) {
        this(activity.getWindow(), logger, callback);
    }

    public AppAreaResolver(android.app.Fragment fragment, ConsoleLogger logger, Callback callback) {
        this(fragment.getActivity(), logger, callback);
    }

    public AppAreaResolver(androidx.fragment.app.Fragment fragment, ConsoleLogger logger, Callback callback) {
        this(fragment.requireActivity(), logger, callback);
    }

    public AppAreaResolver(Window window, ConsoleLogger logger, Callback callback) {
        this.window = window;
        this.callback = callback;
        this.logger = logger;
    }

    private void notifyResolvedArea() {
        callback.onResolved(resolved);
    }

    public void resolve() {
        if (resolved == null) {
            Rect rect = new Rect();
            // peekDecorView() does not create the decor view, so it is null before the window's
            // content is set up.
            View decorView = this.window.peekDecorView();
            if (decorView != null) {
                decorView.getWindowVisibleDisplayFrame(rect);
            }
            // A rect with zero or negative width or height, as before layout, counts as a failure,
            // just like a missing decor view.
            if (decorView == null
                    || rect.width() <= 0
                    || rect.height() <= 0) {
                this.logger.devel().w(TAG, "Failed to resolve.");
                this.resolved = null;
            } else {
                this.resolved = rect;
                this.logger.devel().d(TAG, String.format("Resolved: %s.", this.resolved));
            }
        } else {
            this.logger.devel().d(TAG, "Already resolved.");
        }
        // Runs on every path, so the callback gets either the cached or new rect, or null.
        notifyResolvedArea();
    }

    public interface Callback {
        void onResolved(Rect rect);
    }
}
