/*
 * Polls a video position through a Dispatcher and fires the start, quartile and complete events
 * once the position passes each one, along with caller-added progress offsets. Each tick
 * reschedules the next tick, reports every pending offset already reached in one batch, and fires
 * at most one quartile. start begins the loop and stop ends it through a flag checked at the top
 * of each tick. The loop also ends once all five quartiles have fired.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class VastProgressTracker {

    static class QuartileHolder {
        private final long offset;
        private final Runnable callback;

        public QuartileHolder(long offset, Runnable callback) {
            this.offset = offset;
            this.callback = callback;
        }
    }

    static class CustomProgressHolder {
        private final long offset;
        private final String uri;

        public CustomProgressHolder(long offset, String uri) {
            this.offset = offset;
            this.uri = uri;
        }
    }

    interface Dispatcher {
        void dispatch(Runnable work);
    }

    interface VideoPlayer {
        long getCurrentPosition();
    }

    interface Listener {
        void videoViewStarted();

        void videoViewReachedFirstQuartile();

        void videoViewReachedMidpoint();

        void videoViewReachedThirdQuartile();

        void videoViewReachedComplete();

        void videoViewReachedProgressOffset(List<String> uris);
    }

    private final Listener listener;
    private final VideoPlayer videoPlayer;
    private final Dispatcher dispatcher;
    /**
     * Built in ascending offset order for a non-negative duration and consumed from the front, so
     * the head is the next event due.
     */
    private final List<QuartileHolder> quartileList;
    private final List<CustomProgressHolder> customProgressHolderList = new ArrayList<>();

    private boolean forceStop = false;

    VastProgressTracker(final Listener listener, final VideoPlayer videoPlayer, final Dispatcher dispatcher, long duration) {
        this.listener = listener;
        this.videoPlayer = videoPlayer;
        this.dispatcher = dispatcher;

        quartileList = new ArrayList<>();
        quartileList.add(new QuartileHolder(0, new Runnable() {
            @Override
            public void run() {
                listener.videoViewStarted();
            }
        }));
        // Offsets are truncated fractions of duration. For 10,002 ms they are 0, 2500, 5001, 7501
        // and 10,002.
        quartileList.add(new QuartileHolder((long) (duration * 0.25), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedFirstQuartile();
            }
        }));
        quartileList.add(new QuartileHolder((long) (duration * 0.5), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedMidpoint();
            }
        }));
        quartileList.add(new QuartileHolder((long) (duration * 0.75), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedThirdQuartile();
            }
        }));
        quartileList.add(new QuartileHolder(duration, new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedComplete();
            }
        }));
    }

    private void dispatcherUpdate() {
        if (forceStop) {
            return;
        }

        dispatcherUpdate(videoPlayer.getCurrentPosition());
    }

    /**
     * Collects every pending offset at or below elapsed into one list and removes them, so each
     * URI is reported once. With offsets 1000 and 3000 and elapsed 3200, both are sent in a single
     * callback.
     */
    private void handleCustomProgressTracking(long elapsed) {
        final ListIterator<CustomProgressHolder> it = customProgressHolderList.listIterator();
        final ArrayList<String> triggeredOffsetTracking = new ArrayList<>();
        while (it.hasNext()) {
            final CustomProgressHolder offsetTracking = it.next();
            if (offsetTracking.offset > elapsed) {
                continue;
            }

            triggeredOffsetTracking.add(offsetTracking.uri);
            it.remove();
        }
        if (triggeredOffsetTracking.size() > 0) {
            dispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.videoViewReachedProgressOffset(triggeredOffsetTracking);
                }
            });
        }
    }

    void addCustomProgress(long offset, final String uri) {
        customProgressHolderList.add(new CustomProgressHolder(offset, uri));
    }

    /**
     * Schedules the next tick before doing any work, so the loop repeats every dispatch interval
     * until stop or until the quartile list empties. Once the list is empty, custom offsets not
     * yet reached are no longer checked.
     */
    void dispatcherUpdate(long elapsed) {
        if (forceStop) {
            return;
        }

        if (quartileList.size() == 0) {
            return;
        }

        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                dispatcherUpdate();
            }
        });

        handleCustomProgressTracking(elapsed);

        // Only the head quartile is checked. If elapsed jumps past several offsets, they fire on
        // successive ticks, one per tick.
        QuartileHolder quartile = quartileList.get(0);
        if (quartile.offset <= elapsed) {
            quartileList.remove(0);
            // Callbacks also go through the dispatcher, so with HandlerDispatcher each event
            // arrives one interval after it was detected.
            dispatcher.dispatch(quartile.callback);
        }
    }

    /**
     * Clears the stop flag and posts a first tick, which reads the live position through the
     * no-argument dispatcherUpdate.
     */
    void start() {
        forceStop = false;
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                dispatcherUpdate();
            }
        });
    }

    /**
     * Only sets the flag. An already posted tick sees it and returns without rescheduling, which
     * ends the loop.
     */
    void stop() {
        forceStop = true;
    }
}
