/*
 * Keeps one process-wide registry that maps a session UUID to the subscriber receiving that
 * session's playback events, such as open, start, click, reward and close. Other components look
 * up a subscriber by session id to notify it. They remove the entry with unsubscribe when the
 * session ends.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EventBus {

    private static final Object LOCK = new Object();
    private static EventBus instance = null;
    private final Map<UUID, Subscriber> subscribers;

    EventBus() {
        subscribers = new HashMap<>();
    }

    /**
     * Lazily created under LOCK, so concurrent first calls still share one instance.
     */
    public static EventBus getInstance() {
        synchronized (LOCK) {
            if (EventBus.instance == null) {
                EventBus.instance = new EventBus();
            }
            return EventBus.instance;
        }
    }

    public Subscriber getSubscriber(UUID sessionId) {
        return subscribers.get(sessionId);
    }

    /**
     * A second subscribe with the same id replaces the earlier subscriber, and getSubscriber
     * returns null for an id that has none.
     */
    public void subscribe(UUID uuid, Subscriber listener) {
        subscribers.put(uuid, listener);
    }

    public void unsubscribe(UUID uuid) {
        subscribers.remove(uuid);
    }

    public interface Subscriber {
        void onFailedToPlay(String reason);
        void onOpened();
        void onClosed(Activity activity);
        void onStarted();
        void onClicked();
        void onShouldReward();
    }
}
