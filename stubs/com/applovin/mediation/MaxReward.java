// Stand-in for AppLovin MAX: com.applovin.mediation.MaxReward (the reward an adapter grants; the stand-in configures none).
package com.applovin.mediation;

public final class MaxReward {
    public static final MaxReward DEFAULT = new MaxReward();

    private MaxReward() {}
}
