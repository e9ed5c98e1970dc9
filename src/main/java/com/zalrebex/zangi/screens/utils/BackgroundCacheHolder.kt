package com.zalrebex.zangi.screens.utils

import android.graphics.Bitmap
import android.util.LruCache

/** Pictures decoded for the chat screens, by the id of what they show; dropped when it goes. */
object BackgroundCacheHolder {
    private val cache = LruCache<String, Bitmap>(16)

    fun get(): LruCache<String, Bitmap>? = cache
}
