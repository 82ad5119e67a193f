// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    void onFyberMarketplaceInitialized(FyberInitStatus status);

    enum FyberInitStatus { SUCCESSFULLY }
}
