// Stand-in for the AdColony SDK: com.adcolony.sdk.AdColonyAdView, a plain view.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    private final String zoneId;
    private AdColonyAdViewListener listener;

    AdColonyAdView(Context context, String zoneId, AdColonyAdViewListener listener) {
        super(context);
        this.zoneId = zoneId;
        this.listener = listener;
        // In this stub a tap anywhere on the view fires onClicked, while AdColony reports clicks
        // from the ad's own content.
        setOnClickListener(v -> {
            if (this.listener != null) this.listener.onClicked(this);
        });
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean destroy() {
        listener = null;
        removeAllViews();
        return true;
    }
}
