// Stand-in for the nend SDK: net.nend.android.NendAdRewardedVideo.
package net.nend.android;

import android.content.Context;

public class NendAdRewardedVideo extends NendAdVideo {
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setActionListener(NendAdRewardedActionListener listener) {
        actionListener = listener;
    }

    /**
     * Every play in this stub ends in a reward, with an empty item.
     */
    @Override
    void onPlayCompleted() {
        if (actionListener != null) ((NendAdRewardedActionListener) actionListener).onRewarded(this, new NendAdRewardItem());
    }
}
