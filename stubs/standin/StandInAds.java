// Stand-in helper shared by the ad SDK stand-ins: answers on the main looper and tells when an ad view is on screen.
package standin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class StandInAds {
    private StandInAds() {}

    /** Posts each step on the main looper, one after another. */
    public static void post(Runnable... steps) {
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable step : steps) main.post(step);
    }

    /** Runs shown once, when the view is attached to a window (at once if it already is). */
    public static void onShown(View view, Runnable shown) {
        if (view.isAttachedToWindow()) { post(shown); return; }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { v.removeOnAttachStateChangeListener(this); shown.run(); }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    public static boolean isBlank(String id) {
        return id == null || id.trim().isEmpty();
    }
}
