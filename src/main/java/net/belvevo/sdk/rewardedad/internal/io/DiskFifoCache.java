package net.belvevo.sdk.rewardedad.internal.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvevo.sdk.rewardedad.BuildConfig;

/** Cache implementation for keeping data in a disk file system, based on its last modified time.
 *
 * This class can set a maximum limit of the size.
 * Once it's reached, it removes files from older file first.
 */
public final class DiskFifoCache {
    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    private final File mDirectory;
    private final long mMaxSize;

    /**
     * Cache for keeping maximum 24 hours.
     */
    private static final int LIFE_SPAN = BuildConfig.CACHE_LIFE_SPAN;

    private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    static ExecutorService getExecutorService() { return sExecutorService; };

    /**
     * Instantiates a new cache.
     *
     * @param directory the source data storage
     * @param maxSize   the maximum amount of disk space the cache can use
     */
    public DiskFifoCache(File directory, long maxSize) {
        if (!directory.exists()) {
            throw new IllegalArgumentException("cache directory "
                + "doesn't exist: " + directory.getName());
        }

        mDirectory = directory;
        mMaxSize = maxSize;
    }

    private final Callable<Void> mCleanupCallable = new Callable<Void>() {
        @Override
        public Void call() {
            synchronized (DiskFifoCache.this) {
                trimToSize();
            }
            return null;
        }
    };

    private void touch(File file) {
        if (!file.exists() || !file.isFile()) {
            return;
        }

        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Clear whole cache.
     */
    public void clearAllCache() {
        for (File file : mDirectory.listFiles()) {
            if (!file.delete()) {
                throw new IllegalStateException("can't delete cache files: "
                    + file.getName());
            }
        }
    }

    /**
     * Get a file which contains the cache value of `key`.
     * It touches (updates the timestamp of) the cache file before returning.
     *
     * @param key a key used for saving a file
     * @return a cache file which saved cache of passed `key`. It will return null if there is no
     * cache that match passed `key`.
     */
    public File getWithTouch(String key) {
        File file = new File(mDirectory, key);
        if (!file.exists()) {
            return null;
        }
        touch(file);
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the contents of `inputStream` to the cache file of `key`.
     *
     * @param key skip insertion if there is an existing file with the same name as key
     */
    public void putWithTouch(String key, InputStream inputStream) throws IOException {
        validateKey(key);

        File file = new File(mDirectory, key);
        if (file.exists()) {
            touch(file);
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int numRead;
            while ((numRead = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, numRead);
            }
        } catch (IOException e) {
            // drop the partly written file, or later puts would skip the key and serve it
            file.delete();
            throw e;
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }

        sExecutorService.submit(mCleanupCallable);
    }

    /**
     * Remove the file whose key equals `key`.
     *
     * @param key a key to delete
     */
    public void remove(String key) {
        File file = new File(mDirectory, key);
        if (!file.exists()) {
            return;
        }
        if (!file.delete()) {
            throw new IllegalStateException("can't delete cache file: "
                + file.getName());
        }
    }

    /**
     * Delete oldest files.
     */
    void trimToSize() {
        List<File> files = Arrays.asList(mDirectory.listFiles());
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return (f1.lastModified() < f2.lastModified()) ? 1
                    : (f1.lastModified() == f2.lastModified()) ? 0 : -1;
            }
        });
        long totalSize = 0;
        for (File file : files) {
            long lifeSpan = System.currentTimeMillis() - file.lastModified();
            if (lifeSpan > LIFE_SPAN) {
                if (!file.delete()) {
                    throw new IllegalStateException("can't delete "
                        + "outdated cache files");
                }
            } else {
                totalSize += file.length();
                if (mMaxSize < totalSize) {
                    if (!file.delete()) {
                        throw new IllegalStateException("can't delete "
                            + "excessive cache files");
                    }
                }
            }
        }
    }

    /**
     * Returns whether the key is valid or not.
     *
     * @param key a valid key is within the regexp pattern [a-z0-9_-]{1,120}
     */
    void validateKey(String key) {
        Matcher matcher = VALID_KEY_PATTERN.matcher(key);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                "invalid key for DiskFifoCache: "
                    + key
            );
        }
    }
}
