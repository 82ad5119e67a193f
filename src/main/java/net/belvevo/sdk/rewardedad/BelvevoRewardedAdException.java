package net.belvevo.sdk.rewardedad;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/***
 * The exception class to notify failure events.
 */
public abstract class BelvevoRewardedAdException extends RuntimeException {

    /**
     * BelvevoRewardedAd Error Code
     */
    public static final int ERROR_TIMEDOUT = -1000;
    public static final int ERROR_OFFLINE = -1001;
    public static final int ERROR_LOAD_FAILED = -1002;
    public static final int ERROR_NO_ADS = -1003;
    public static final int ERROR_NOT_AVAILABLE = -1004;
    public static final int ERROR_PLAY_FAILED = -1005;
    public static final int ERROR_EXPIRED = -1006;
    public static final int ERROR_ALREADY_USED = -1007;
    public static final int ERROR_OTHER = -1008;

    public static final int ERROR_UNKNOWN = -1;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({
            ERROR_TIMEDOUT,
            ERROR_OFFLINE,
            ERROR_LOAD_FAILED,
            ERROR_NO_ADS,
            ERROR_NOT_AVAILABLE,
            ERROR_PLAY_FAILED,
            ERROR_EXPIRED,
            ERROR_ALREADY_USED,
            ERROR_OTHER,
            ERROR_UNKNOWN,
    })
    public @interface BelvevoRewardedAdErrorCode {}

    /**
     * Create an error instance.
     */
    protected BelvevoRewardedAdException() { super(); }

    /**
     * Create an error instance.
     *
     * @param msg detail message.
     */
    protected BelvevoRewardedAdException(@NonNull String msg) { super(msg); }

    /**
     * Create an error instance.
     *
     * @param cause cause of the error.
     */
    protected BelvevoRewardedAdException(@NonNull Throwable cause) { super(cause); }

    /**
     * Create an error instance.
     *
     * @param msg   detail message.
     * @param cause cause of the error.
     */
    protected BelvevoRewardedAdException(@NonNull String msg, @NonNull Throwable cause) { super(msg, cause); }

    /**
     * Get an error code.
     *
     * @return error code.
     */
    @BelvevoRewardedAdErrorCode
    public abstract int getCode();

    /**
     * Timed out error to access some resource.
     */
    public static class Timedout extends BelvevoRewardedAdException {
        public Timedout(@NonNull Throwable cause) { super(cause); }

        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_TIMEDOUT; }
    }

    /**
     * Offline error to access some resource.
     */
    public static class Offline extends BelvevoRewardedAdException {
        public Offline() { super(); }
        public Offline(@NonNull Throwable cause) { super(cause); }

        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_OFFLINE; }
    }

    /**
     * Ad loading failure to access some resource.
     */
    public static class LoadFailed extends BelvevoRewardedAdException {
        public LoadFailed(@NonNull String msg) { super(msg); }
        public LoadFailed(@NonNull Throwable cause) { super(cause); }

        public LoadFailed(@NonNull String msg, @NonNull Throwable cause) {
            super(msg, cause);
        }

        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_LOAD_FAILED; }
    }

    /**
     * No ads error.
     */
    public static class NoAds extends BelvevoRewardedAdException {
        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_NO_ADS; }
    }

    /**
     * Ad content is not available.
     * Use BelvevoRewardedAd.isAvailable before playing video.
     */
    public static class NotAvailable extends BelvevoRewardedAdException {
        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_NOT_AVAILABLE; }
    }

    /**
     * Ad content could not played by any reasons.
     */
    public static class PlayFailed extends BelvevoRewardedAdException {
        public PlayFailed(@NonNull String msg) {
            super(msg);
        }

        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_PLAY_FAILED; }
    }

    /**
     * Ad content is expired.
     */
    public static class Expired extends BelvevoRewardedAdException {
        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_EXPIRED; }
    }

    /**
     * An ad content was already used.
     */
    public static class AlreadyUsed extends BelvevoRewardedAdException {
        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_ALREADY_USED; }
    }

    /**
     * Other error.
     */
    public static class Other extends BelvevoRewardedAdException {
        public Other(@NonNull String msg) {
            super(msg);
        }

        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_OTHER; }
    }

    /**
     * Unknown failure.
     */
    public static class Unknown extends BelvevoRewardedAdException {
        public Unknown(@NonNull Throwable cause) {
            super(cause);
        }

        @Override
        @BelvevoRewardedAdErrorCode
        public int getCode() { return ERROR_UNKNOWN; }
    }
}
