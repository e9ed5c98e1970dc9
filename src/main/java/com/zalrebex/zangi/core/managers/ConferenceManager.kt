package com.zalrebex.zangi.core.managers

/** Group calls: the current room, the call of each room and which conference calls are held. */
object ConferenceManager {
    enum class ErrorScreenType {
        NONE
    }

    var roomName: String? = null
        private set
    private val callsByRoom = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val held = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun setRoomName(name: String?) {
        roomName = name
    }

    fun holdUnholdConference(callId: String, hold: Boolean, number: String?) {
        if (hold) held.add(callId) else held.remove(callId)
    }

    /** Remembers the call of a room, so a missed group call can be joined while it lasts. */
    fun checkCallExist(room: String?, callId: String) {
        if (room != null) {
            callsByRoom[room] = callId
        }
    }
}
