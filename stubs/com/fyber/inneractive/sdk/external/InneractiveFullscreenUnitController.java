// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController (shows by calling back on the main looper).
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import standin.StandInAds;

public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    InneractiveAdSpot adSpot;
    private InneractiveFullscreenVideoContentController contentController;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) { contentController = controller; }

    public InneractiveFullscreenAdEventsListener getEventsListener() { return eventsListener; }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) { eventsListener = listener; }

    public InneractiveFullScreenAdRewardedListener getRewardedListener() { return rewardedListener; }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) { rewardedListener = listener; }

    public void show(Activity activity) {
        if (activity.isFinishing()) {
            StandInAds.post(() -> { if (eventsListener != null) eventsListener.onAdEnteredErrorState(adSpot, new AdDisplayError("activity is finishing")); });
            return;
        }
        // Shows nothing: it posts impression, video completion, reward and dismissal in turn,
        // where Fyber opens a full-screen ad and calls these as the user watches.
        StandInAds.post(() -> { if (eventsListener != null) eventsListener.onAdImpression(adSpot); },
                () -> {
                    if (contentController != null && contentController.getEventsListener() != null) contentController.getEventsListener().onCompleted();
                },
                () -> { if (rewardedListener != null) rewardedListener.onAdRewarded(adSpot); },
                () -> { if (eventsListener != null) eventsListener.onAdDismissed(adSpot); });
    }
}
