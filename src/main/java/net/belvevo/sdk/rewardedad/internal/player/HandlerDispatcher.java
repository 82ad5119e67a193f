/*
 * Feeds VastProgressTracker work onto an Android Handler, posting each runnable 100 ms later,
 * which sets the tracker's polling rate.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import android.os.Handler;

public class HandlerDispatcher implements VastProgressTracker.Dispatcher {
    private static final int INTERVAL_MS = 100;

    private final Handler handler;

    HandlerDispatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void dispatch(Runnable work) {
        handler.postDelayed(work, INTERVAL_MS);
    }
}
