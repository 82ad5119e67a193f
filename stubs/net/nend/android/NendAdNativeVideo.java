// Stand-in for the nend SDK: net.nend.android.NendAdNativeVideo.
package net.nend.android;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Values are fixed here, unlike nend, which gives the loaded ad's own: orientation is 2 and both
 * texts are empty.
 */
public class NendAdNativeVideo {
    private final List<View> interactionViews = new ArrayList<>();
    private boolean mutePlayingFullscreen = true;
    private boolean active = true;

    NendAdNativeVideo() {
    }

    public int getVideoOrientation() {
        return 2;
    }

    public boolean hasVideo() {
        return active;
    }

    public void setMutePlayingFullscreen(boolean mute) {
        mutePlayingFullscreen = mute;
    }

    public String getTitleText() {
        return "";
    }

    public String getDescriptionText() {
        return "";
    }

    public void registerInteractionViews(List<View> views) {
        interactionViews.clear();
        interactionViews.addAll(views);
    }

    public void deactivate() {
        active = false;
        interactionViews.clear();
    }

    public enum VideoClickOption {
        FullScreen(0), LP(1);

        private final int value;

        VideoClickOption(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
