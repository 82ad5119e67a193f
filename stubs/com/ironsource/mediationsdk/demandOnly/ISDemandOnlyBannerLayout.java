// Stand-in for the ironSource SDK: com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout, a plain view.
package com.ironsource.mediationsdk.demandOnly;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    private ISDemandOnlyBannerListener listener;
    private String loadedInstanceId;

    public ISDemandOnlyBannerLayout(Context context) {
        super(context);
        // The whole empty layout counts as the ad for clicks once an instance has loaded, because
        // it holds no real creative.
        setOnClickListener(v -> {
            if (listener != null && loadedInstanceId != null) listener.onBannerAdClicked(loadedInstanceId);
        });
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    public void removeBannerListener() {
        listener = null;
    }

    /** Answers a load for instanceId: loaded when error is null, else failed with it. */
    public void load(String instanceId, IronSourceError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (error != null) {
                listener.onBannerAdLoadFailed(instanceId, error);
                return;
            }
            loadedInstanceId = instanceId;
            listener.onBannerAdLoaded(instanceId);
            if (isAttachedToWindow()) listener.onBannerAdShown(instanceId);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null && loadedInstanceId != null) listener.onBannerAdShown(loadedInstanceId);
    }
}
