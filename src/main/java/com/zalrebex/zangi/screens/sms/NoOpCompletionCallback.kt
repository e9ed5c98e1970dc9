package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.api.ActionCallback

/**
 * No-operation completion callback
 */
class NoOpCompletionCallback internal constructor() : ActionCallback {
    /**
     * Accepts completion and does nothing.
     */
    override fun onDone() {
        // Intentionally empty - no action needed
    }
}
