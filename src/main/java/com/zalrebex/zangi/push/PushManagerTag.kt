/*
 * Holds the fixed log tag used by PushManager's log calls.
 */
package com.zalrebex.zangi.push

object PushManagerTag {
    private const val TAG = "PushManager"

    fun getTag(): String {
        return TAG
    }
}
