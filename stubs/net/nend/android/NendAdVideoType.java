// Stand-in for the nend SDK: net.nend.android.NendAdVideoType.
package net.nend.android;

public enum NendAdVideoType {
    NORMAL, PLAYABLE
}
