// Stand-in for Five: com.five_corp.ad.FiveAdInterface.
package com.five_corp.ad;

public interface FiveAdInterface {
    String getSlotId();

    CreativeType getCreativeType();
}
