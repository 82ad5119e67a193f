/*
 * Models a fetched rewarded ad as one of two variants that share a VastAd. NoAd returns null from
 * its expiry, MRAID script and MRAID error URL getters. InStock returns the values it was built
 * with.
 */
package net.belvevo.sdk.rewardedad.internal.entity;

import androidx.annotation.Nullable;

import net.belvevo.sdk.rewardedad.internal.vast.VastAd;

/**
 * Rewarded ad entity holding the VAST data and its related fields.
 */
public abstract class RewardedAd {
    /**
     * Set once by either subclass constructor, so a NoAd also exposes whatever VastAd it was
     * given.
     */
    private final VastAd vast;

    protected RewardedAd(VastAd vast) {
        this.vast = vast;
    }

    @Nullable
    public abstract Long getExpiredAt();
    @Nullable
    public abstract String getMraidErrorUrl();
    @Nullable
    public abstract String getMraidJs();
    public VastAd getVast() {
        return vast;
    }

    /**
     * Represent the response containing no ad item.
     */
    public static class NoAd extends RewardedAd {
        public NoAd(VastAd vast) {
            super(vast);
        }

        @Nullable
        @Override
        public Long getExpiredAt() {
            return null;
        }

        @Nullable
        @Override
        public String getMraidErrorUrl() {
            return null;
        }

        @Nullable
        @Override
        public String getMraidJs() {
            return null;
        }
    }

    /**
     * Represent the response containing an ad item.
     */
    public static class InStock extends RewardedAd {
        /**
         * Kept as a primitive, so this variant's getExpiredAt never returns null, unlike NoAd's; a
         * null expiry therefore identifies the no-ad case.
         */
        private final long expiredAt;
        private final String mraidJs;
        private final String mraidErrorUrl;

        public InStock(VastAd vast, long expiredAt, String mraidJs, String mraidErrorUrl) {
            super(vast);
            this.expiredAt = expiredAt;
            this.mraidJs = mraidJs;
            this.mraidErrorUrl = mraidErrorUrl;
        }

        @Nullable
        @Override
        public Long getExpiredAt() {
            // Autoboxed on each call, so callers receive a Long even though the field is a long.
            return expiredAt;
        }

        @Nullable
        @Override
        public String getMraidErrorUrl() {
            return mraidErrorUrl;
        }

        @Nullable
        @Override
        public String getMraidJs() {
            return mraidJs;
        }
    }
}
