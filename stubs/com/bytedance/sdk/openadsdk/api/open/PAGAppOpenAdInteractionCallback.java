// Stand-in for Pangle: com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback.
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public interface PAGAppOpenAdInteractionCallback {
    void onAdClicked();

    void onAdDismissed();

    void onAdShowed();

    void onAdShowFailed(PAGErrorModel error);
}
