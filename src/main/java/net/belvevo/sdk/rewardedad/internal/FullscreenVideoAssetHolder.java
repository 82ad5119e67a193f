/*
 * Keeps prepared fullscreen video assets per session in a process-wide in-memory map, so one part
 * of the code can store a loaded ad with its cached file and chosen media file, and another can
 * take them by session id. put stores a Container, replacing any earlier one for that session, and
 * getAndDelete hands it over once and removes it.
 */
package net.belvevo.sdk.rewardedad.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastMediaFile;

public class FullscreenVideoAssetHolder {
    public static class Container {
        private final String frameId;
        private final RewardedAd.InStock ad;
        private final File cachedVideoFile;
        private final VastMediaFile vastMediaFile;

        public Container(String frameId, RewardedAd.InStock ad, File cachedVideoFile, VastMediaFile vastMediaFile) {
            this.frameId = frameId;
            this.ad = ad;
            this.cachedVideoFile = cachedVideoFile;
            this.vastMediaFile = vastMediaFile;
        }

        public RewardedAd.InStock getAd() {
            return this.ad;
        }

        public File getCachedVideoFile() {
            return this.cachedVideoFile;
        }

        public String getFrameId() {
            return this.frameId;
        }

        public VastMediaFile getVastMediaFile() {
            return this.vastMediaFile;
        }
    }

    private final Map<UUID, Container> map;
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static FullscreenVideoAssetHolder instance;

    FullscreenVideoAssetHolder() {
        this.map = new HashMap<>();
    }

    public static FullscreenVideoAssetHolder getInstance() {
        if (instance == null) {
            instance = new FullscreenVideoAssetHolder();
        }
        return instance;
    }

    /**
     * Returns null when nothing is stored for the id; a second call for the same id also returns
     * null.
     */
    public Container getAndDelete(final UUID sessionId) {
        Container container = this.map.get(sessionId);
        this.map.remove(sessionId);
        return container;
    }

    public void put(String frameId, UUID sessionId, RewardedAd.InStock ad, File cachedVideoFile, VastMediaFile vastMediaFile) {
        this.map.put(sessionId, new Container(frameId, ad, cachedVideoFile, vastMediaFile));
    }
}
