// Stand-in for the Vungle SDK: com.vungle.warren.AdConfig.
package com.vungle.warren;

/**
 * These settings are only stored, since no ad plays here for them to change.
 */
public class AdConfig {
    private boolean backButtonImmediatelyEnabled;
    private boolean immersiveMode;
    private boolean muted;

    public enum AdSize { BANNER, VUNGLE_MREC }

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }
}
