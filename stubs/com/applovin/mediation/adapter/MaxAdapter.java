// Stand-in for AppLovin MAX: com.applovin.mediation.adapter.MaxAdapter.
package com.applovin.mediation.adapter;

import android.app.Activity;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    String getSdkVersion();

    String getAdapterVersion();

    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener);

    void onDestroy();

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String errorMessage);
    }

    /**
     * MAX's enum has more statuses, such as INITIALIZED_FAILURE.
     */
    enum InitializationStatus { INITIALIZED_SUCCESS }
}
