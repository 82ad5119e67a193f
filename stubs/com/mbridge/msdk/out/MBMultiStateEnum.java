// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBMultiStateEnum.
package com.mbridge.msdk.out;

public enum MBMultiStateEnum {
    negative
}
