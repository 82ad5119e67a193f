// Stand-in for AppLovin MAX: com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters.
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters {
}
