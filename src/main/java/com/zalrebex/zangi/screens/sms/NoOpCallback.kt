package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.api.ActionCallback

/**
 * No-operation callback for when we need to provide one but want no action
 */
class NoOpCallback internal constructor() : ActionCallback {
    /**
     * Accepts completion and does nothing.
     */
    override fun onDone() {
        // Intentionally empty - no action needed
    }
}
