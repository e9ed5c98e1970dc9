package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.utils.BackgroundTasks

/**
 * Runnable that runs the background task cleanup
 */
internal object ThreadCleanupTask : Runnable {
    /**
     * Meant to be posted, so the cleanup runs on whatever thread executes it.
     */
    override fun run() {
        BackgroundTasks.cleanup()
    }
}
