package com.zalrebex.zangi.utils

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The chat screen's background work, one task at a time; cleanup() drops tasks not yet started. */
object BackgroundTasks {
    private val queue = LinkedBlockingQueue<Runnable>()

    val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue)

    fun cleanup() {
        queue.clear()
    }
}
