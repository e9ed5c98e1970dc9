package com.zalrebex.project.core.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The app's memory cache of decoded images, by key; it keeps up to an eighth of the heap. */
public final class CacheManager {

    public static final CacheManager INSTANCE = new CacheManager();

    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private CacheManager() {
    }

    /** The image kept under key, or null. */
    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }
}
