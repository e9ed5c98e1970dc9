/*
 * Holds the fixed log tag used by FireBaseListener's log calls.
 */
package com.zalrebex.zangi.push

object FireBaseListenerTag {
    private const val TAG = "FireBaseListener"

    fun getTag(): String {
        return TAG
    }
}
