// Stand-in for Five: com.five_corp.ad.FiveAdLoadListener.
package com.five_corp.ad;

public interface FiveAdLoadListener {
    void onFiveAdLoad(FiveAdInterface fiveAd);

    void onFiveAdLoadError(FiveAdInterface fiveAd, FiveAdErrorCode errorCode);
}
