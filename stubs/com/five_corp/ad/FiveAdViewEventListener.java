// Stand-in for Five: com.five_corp.ad.FiveAdViewEventListener.
package com.five_corp.ad;

public interface FiveAdViewEventListener {
    void onFiveAdClick(FiveAdInterface fiveAd);

    void onFiveAdClose(FiveAdInterface fiveAd);

    void onFiveAdImpression(FiveAdInterface fiveAd);

    void onFiveAdPause(FiveAdInterface fiveAd);

    void onFiveAdRecover(FiveAdInterface fiveAd);

    void onFiveAdReplay(FiveAdInterface fiveAd);

    void onFiveAdResume(FiveAdInterface fiveAd);

    void onFiveAdStall(FiveAdInterface fiveAd);

    void onFiveAdStart(FiveAdInterface fiveAd);

    void onFiveAdViewThrough(FiveAdInterface fiveAd);

    void onFiveAdViewError(FiveAdInterface fiveAd, FiveAdErrorCode errorCode);
}
