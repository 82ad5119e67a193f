// Stand-in for the nend SDK: net.nend.android.NendAdInterstitialVideo.
package net.nend.android;

import android.content.Context;

public class NendAdInterstitialVideo extends NendAdVideo {
    private boolean muteStartPlaying = true;

    public NendAdInterstitialVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setActionListener(NendAdVideoActionListener listener) {
        actionListener = listener;
    }

    /**
     * The flag is only stored, since no video plays here for it to mute.
     */
    public void setMuteStartPlaying(boolean mute) {
        muteStartPlaying = mute;
    }
}
