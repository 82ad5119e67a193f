// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveAdSpotManager.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager INSTANCE = new InneractiveAdSpotManager();

    private InneractiveAdSpotManager() {}

    public static InneractiveAdSpotManager get() { return INSTANCE; }

    public InneractiveAdSpot createSpot() { return new StandInAdSpot(); }
}
