package com.zalrebex.zangi.core.managers

/** Group rooms; told when the signalling connection is up. */
object RoomManager {
    @Volatile
    var isConnected = false
        private set

    fun connected() {
        isConnected = true
    }
}
