package com.zalrebex.project.utils

import android.os.Handler
import android.os.HandlerThread

/** A named background thread that runs posted tasks one after another. */
class DispatchQueue(name: String) {
    private val thread = HandlerThread(name).apply { start() }
    private val handler = Handler(thread.looper)

    fun postRunnable(task: Runnable) {
        handler.post(task)
    }
}
