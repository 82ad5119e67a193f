// Stand-in for Pangle: com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest.
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {
    public PAGBannerRequest(PAGBannerSize adSize) {}

    /**
     * Ignores the timeout, which Pangle applies to the load.
     */
    public void setTimeout(int timeout) {}
}
