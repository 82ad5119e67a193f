// Stand-in for the AMoAd SDK: com.amoad.AMoAdLogger.
package com.amoad;

public class AMoAdLogger {
    private static final AMoAdLogger instance = new AMoAdLogger();
    private boolean enabled;

    public static AMoAdLogger getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
