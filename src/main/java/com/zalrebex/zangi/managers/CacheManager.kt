package com.zalrebex.zangi.managers

/** App-wide display state that the screens share: whether the language reads right to left. */
object CacheManager {
    @JvmStatic
    var isRtl: Boolean = false

    /** Whether received media are kept in the cache (the cache screen offers clearing it). */
    @JvmStatic
    var isEnabled: Boolean = true
}
