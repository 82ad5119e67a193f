// Stand-in for Pangle: com.bytedance.sdk.openadsdk.api.init.PAGConfig.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    private PAGConfig() {}

    /**
     * Every setter here ignores its argument and build returns an empty config, whereas Pangle's
     * builder keeps these settings.
     */
    public static final class Builder {
        public Builder appIcon(int resId) { return this; }

        public Builder appId(String appId) { return this; }

        public Builder useTextureView(boolean useTextureView) { return this; }

        public Builder setChildDirected(int childDirected) { return this; }

        public Builder setGDPRConsent(int consent) { return this; }

        public Builder debugLog(boolean debugLog) { return this; }

        public PAGConfig build() { return new PAGConfig(); }
    }
}
