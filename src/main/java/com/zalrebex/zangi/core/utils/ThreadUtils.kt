package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.MainApplication

/** Runs work on the main thread or on the application's background pool. */
object ThreadUtils {

    @JvmStatic
    fun runOnUiThread(task: Runnable) {
        MainApplication.getMainHandler().post(task)
    }

    @JvmStatic
    fun runOnMainThread(task: Runnable) = runOnUiThread(task)

    @JvmStatic
    fun runInBackground(task: Runnable) {
        MainApplication.getBackgroundExecutor().execute(task)
    }

    @JvmStatic
    fun execute(task: Runnable) = runInBackground(task)
}
