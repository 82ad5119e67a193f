// Stand-in for Five: com.five_corp.ad.FiveAdErrorCode.
package com.five_corp.ad;

public enum FiveAdErrorCode {
    BAD_SLOT_ID(9);

    public final int value;

    FiveAdErrorCode(int value) { this.value = value; }
}
