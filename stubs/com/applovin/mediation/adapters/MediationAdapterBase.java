// Stand-in for AppLovin MAX: com.applovin.mediation.adapters.MediationAdapterBase, the base of custom adapters.
package com.applovin.mediation.adapters;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    public MediationAdapterBase(AppLovinSdk sdk) {}

    protected MaxReward getReward() { return MaxReward.DEFAULT; }
}
