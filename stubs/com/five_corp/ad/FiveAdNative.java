// Stand-in for Five: com.five_corp.ad.FiveAdNative (a movie ad with no content; its view is a FrameLayout: shown -> impression, start, view-through; click -> click).
package com.five_corp.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import standin.StandInAds;

public class FiveAdNative implements FiveAdInterface {
    private final String slotId;
    private final FrameLayout adMainView;
    private FiveAdState state = FiveAdState.NOT_LOADED;
    private FiveAdLoadListener loadListener;
    private FiveAdViewEventListener viewEventListener;

    public FiveAdNative(Context context, String slotId) {
        this.slotId = slotId;
        adMainView = new FrameLayout(context);
        adMainView.setOnClickListener(v -> { if (viewEventListener != null) viewEventListener.onFiveAdClick(this); });
    }

    @Override public String getSlotId() { return slotId; }

    /**
     * Always MOVIE here, where Five reports the loaded creative's type.
     */
    @Override public CreativeType getCreativeType() { return CreativeType.MOVIE; }

    public FiveAdState getState() { return state; }

    public void setLoadListener(FiveAdLoadListener listener) { loadListener = listener; }

    public void setViewEventListener(FiveAdViewEventListener listener) { viewEventListener = listener; }

    public void loadAdAsync() {
        state = FiveAdState.LOADING;
        StandInAds.post(() -> {
            boolean ok = !StandInAds.isBlank(slotId);
            state = ok ? FiveAdState.LOADED : FiveAdState.ERROR;
            // No video plays, so impression, start and view-through follow each other once the
            // view is shown, where Five sends them as playback goes.
            if (ok) StandInAds.onShown(adMainView, () -> StandInAds.post(() -> { if (viewEventListener != null) viewEventListener.onFiveAdImpression(this); },
                    () -> { if (viewEventListener != null) viewEventListener.onFiveAdStart(this); },
                    () -> { if (viewEventListener != null) viewEventListener.onFiveAdViewThrough(this); }));
            if (loadListener == null) return;
            if (ok) loadListener.onFiveAdLoad(this);
            else loadListener.onFiveAdLoadError(this, FiveAdErrorCode.BAD_SLOT_ID);
        });
    }

    public View getAdMainView() { return adMainView; }
}
