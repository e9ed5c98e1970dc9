/*
 * Supplies the log tag shared by the manager's log messages.
 */
package com.zalrebex.zangi.managers

object PrepareManagerTag {
    private val TAG = "PrepareManager"

    val tag: String
        get() = TAG
}
