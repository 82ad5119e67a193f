// Stand-in for AppLovin MAX: com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters.
package com.applovin.mediation.adapter.parameters;

import java.util.Map;

/**
 * MAX's interface declares more getters than these two.
 */
public interface MaxAdapterResponseParameters {
    String getThirdPartyAdPlacementId();

    Map<String, Object> getLocalExtraParameters();
}
