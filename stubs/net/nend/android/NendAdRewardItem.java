// Stand-in for the nend SDK: net.nend.android.NendAdRewardItem.
package net.nend.android;

public class NendAdRewardItem {
}
