/*
 * Classifies the device's active network into one of four transport types, or null when there is
 * no network or its type is not recognised. On API 23 and later it reads the active Network's
 * capabilities. On older releases it falls back to the legacy NetworkInfo type constants, and both
 * paths map onto the same enum.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkTypeResolver {
    public enum NetworkType {
        WIFI("WiFi"),
        CELLULAR("MOBILE"),
        ETHERNET("ETHERNET"),
        BLUETOOTH("BLUETOOTH"),
        ;
        /**
         * Text form of the type; note that CELLULAR is reported as "MOBILE".
         */
        public final String apiCode;
        NetworkType(String apiCode) {
            this.apiCode = apiCode;
        }
    }

    protected NetworkType getActiveNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return NetworkType.BLUETOOTH;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            default:
                return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected NetworkType getActiveNetworkType(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkType.ETHERNET;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.CELLULAR;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return NetworkType.BLUETOOTH;
        }
        return null;
    }

    public NetworkType getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null is returned when there is no active network or its capabilities are unavailable;
        // unlike the legacy branch, this path does not check whether the network is connected.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            
            if (activeNetwork == null) {
                return null;
            }
            
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities != null) {
                return this.getActiveNetworkType(networkCapabilities);
            }
            return null;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // A disconnected active network counts as no network; legacy types outside the four
            // handled, such as TYPE_WIMAX, map to null.
            if (networkInfo == null || !networkInfo.isConnected()) {
                return null;
            }
            
            return this.getActiveNetworkType(networkInfo.getType());
        }
    }
}
