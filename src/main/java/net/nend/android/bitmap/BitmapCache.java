/*
 * A process-wide LRU memory cache of bitmaps keyed by string, capped at one eighth of the maximum
 * heap. Recycled bitmaps count as absent: get evicts them, and put stores a bitmap only when the
 * key holds nothing usable, so a live entry is never replaced.
 */
package net.nend.android.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    private static final int cacheSize = maxMemoryKb / 8;

    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Measured in KB to match the unit of cacheSize.
            return bitmap.getByteCount() / 1024;
        }
    };

    public static void put(String key, Bitmap bitmap) {
        Bitmap currentBitmap =  get(key);

        if (currentBitmap == null || currentBitmap.isRecycled()) {
            cache.put(key, bitmap);
        }
    }

    public static Bitmap get(String key) {
        Bitmap bitmap =  cache.get(key);

        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            bitmap = null;
        }

        return bitmap;
    }
}
