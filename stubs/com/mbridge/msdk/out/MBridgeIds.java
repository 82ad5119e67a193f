// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBridgeIds.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;

    public MBridgeIds(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUnitId() {
        return unitId;
    }

    /** True when both ids are given, as a load needs. */
    public boolean isValid() {
        return placementId != null && !placementId.trim().isEmpty() && unitId != null && !unitId.trim().isEmpty();
    }
}
