/*
 * Fetches the device advertising id on a new background thread and hands it to the callback on the
 * main looper. The Play services client is reached only by reflection, so this code needs no
 * compile-time dependency on that library. Any exception or linkage error during the lookup or the
 * calls, including a null info or a null flag, yields an id of "" with tracking not limited.
 * Either way the callback gets a non-null AdvertisingId.
 */
package net.belvevo.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import net.belvevo.internal.model.AdvertisingId;

public class AdvertisingIdFetcher {

    public interface Callback {
        void onAdvertisingIdFetched(@NonNull AdvertisingId id);
    }

    // Asks Play services' AdvertisingIdClient (a blocking call) when the app has it; an empty id otherwise.
    public void fetch(final Context context, final Callback callback) {
        // Bound to the main looper, so fetch may be called from any thread and the callback still
        // runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingId id;
                try {
                    Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                            .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context.getApplicationContext());
                    id = new AdvertisingId((String) info.getClass().getMethod("getId").invoke(info),
                            (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info));
                } catch (Exception | LinkageError e) {
                    id = new AdvertisingId("", false);
                }
                final AdvertisingId fetched = id;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdvertisingIdFetched(fetched);
                    }
                });
            }
        }).start();
    }
}
