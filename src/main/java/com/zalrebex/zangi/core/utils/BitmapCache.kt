/*
 * Holds decoded bitmaps in memory, keyed by file name, in an LRU cache whose budget is one sixth
 * of the heap limit, counted in kilobytes.
 */
package com.zalrebex.zangi.core.utils

import android.graphics.Bitmap
import androidx.collection.LruCache

object BitmapCache {

    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    /**
     * Example: a heap limit of 256 MB gives 262144 KB, so the budget is 43690 KB.
     */
    private val cacheSize = maxMemoryKb / 6

    private val cache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Sizes are in KB to match cacheSize, so a bitmap under 1 KB counts as 0.
            return bitmap.byteCount / 1024
        }
    }

    fun clear() {
        cache.evictAll()
    }

    fun remove(filename: String?) {
        if (filename == null) return
        cache.remove(filename)
    }

    /**
     * An existing entry is kept; to replace a bitmap, remove its key first.
     */
    fun put(filename: String, bitmap: Bitmap) {
        if (get(filename) == null) {
            cache.put(filename, bitmap)
        }
    }

    fun get(filename: String): Bitmap? = cache[filename]

}
