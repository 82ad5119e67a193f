// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController (binds to a plain view: shown -> impression, click -> clicked).
package com.fyber.inneractive.sdk.external;

import android.view.ViewGroup;
import standin.StandInAds;

public class InneractiveAdViewUnitController implements InneractiveUnitController {
    InneractiveAdSpot adSpot;
    private InneractiveAdViewEventsListener eventsListener;

    public void setEventsListener(InneractiveAdViewEventsListener listener) { eventsListener = listener; }

    /**
     * Puts no ad into the parent, where Fyber renders the banner inside it.
     */
    public void bindView(ViewGroup parent) {
        if (parent == null) return;
        parent.setOnClickListener(v -> { if (eventsListener != null) eventsListener.onAdClicked(adSpot); });
        StandInAds.onShown(parent, () -> { if (eventsListener != null) eventsListener.onAdImpression(adSpot); });
    }
}
