// Stand-in for the nend SDK: net.nend.android.NendAdRewardedActionListener.
package net.nend.android;

public interface NendAdRewardedActionListener extends NendAdVideoActionListener {
    void onRewarded(NendAdVideo ad, NendAdRewardItem item);
}
