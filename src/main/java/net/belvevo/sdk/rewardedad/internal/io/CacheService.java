package net.belvevo.sdk.rewardedad.internal.io;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.belvevo.sdk.rewardedad.BuildConfig;
import net.belvevo.sdk.rewardedad.internal.Util;

/**
 * A class for handling a cache. It holds a DiskFifoCache internal and can handle initialization.
 */
public class CacheService {
    private static final int CACHE_SIZE = BuildConfig.CACHE_SIZE; // 30MB
    private boolean mIsInitialized = false;
    private DiskFifoCache mDiskFifoCache;
    private final WeakReference<Context> mWeakContext;

    public CacheService(final Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    private static String sha256(final String key) {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        sha256.update(key.getBytes());
        StringBuilder sb = new StringBuilder();
        byte[] digest = sha256.digest();
        for (byte b: digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Nullable public Context context() {
        return mWeakContext.get();
    }

    /**
     * Get a file which contains the cache value of `key`.
     * It touches (updates the timestamp of) the cache file before returning.
     *
     * @param key a key used for saving a file
     * @return a cache file which saved cache of passed `key`. It will return null if there is no
     * cache that match passed `key`.
     */
    @Nullable public File getCacheFileWithTouch(String key) {
        if (mDiskFifoCache == null) {
            return null;
        }
        return mDiskFifoCache.getWithTouch(sha256(key));
    }

    public synchronized boolean initialize() {
        if (mDiskFifoCache != null) {
            return true;
        }

        Context context = mWeakContext.get();
        if (context == null) {
            return false;
        }

        File dir = Util.getCacheDir(context);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return false;
            }
        }
        mDiskFifoCache = new DiskFifoCache(dir, CACHE_SIZE);
        mIsInitialized = true;
        return true;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Save `stream` as cache value of `key`.
     *
     * @param key a key which saves the cache
     * @param stream a stream of data which will be saved
     * @throws IOException in case that disk I/O fails
     */
    public void putToCache(String key, InputStream stream) throws IOException {
        if (mDiskFifoCache == null) {
            return;
        }
        mDiskFifoCache.putWithTouch(sha256(key), stream);
    }

    /**
     * Delete the cache of `key`.
     *
     * @param key a key of the cache to delete
     */
    public void remove(String key) {
        if (mDiskFifoCache == null) {
            return;
        }
        mDiskFifoCache.remove(sha256(key));
    }
}
