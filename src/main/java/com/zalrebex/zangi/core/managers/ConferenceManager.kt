package com.zalrebex.zangi.core.managers

import com.zalrebex.project.call.CallHelper
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.signal.AVSession2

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

    /** The group call of a room that can still be joined, or null. */
    fun getCallId(room: String?): String? = if (room == null) null else callsByRoom[room]

    /** Starts a call to the whole group: each member is invited. */
    fun startCall(group: ZangiGroup, video: Boolean) {
        val room = group.filedUid ?: return
        roomName = room
        CallHelper.callGroup(MainApplication.getMainContext(), room, video)
    }

    /**
     * Joins the group's call: a call of it that rings here is answered; otherwise the group is
     * called.
     */
    fun joinCall(groupUid: String?, callId: String?) {
        val session = if (callId == null) null else AVSession.getSessionById(callId)
        if (session != null && session.getCallState() == AVSession2.CallState.INCOMING) {
            AVSession.currentSessionId = callId
            session.acceptCall()
            com.zalrebex.zangi.Engine.getInstance().screenService.showCallScreen()
        } else if (groupUid != null) {
            roomName = groupUid
            CallHelper.callGroup(MainApplication.getMainContext(), groupUid, false)
        }
    }

    /** A name for a new group: its members' contact names (else numbers), joined by ", ". */
    fun getGroupNameByContactsNumber(numbers: Collection<com.zalrebex.zangi.core.model.contact.ContactNumber>): String =
        numbers.joinToString(", ") { n ->
            n.firstContact?.name?.takeIf { it.isNotEmpty() } ?: n.fullNumber ?: n.email ?: ""
        }

    /**
     * A new group conversation owned by this user with [numbers] as members, stored; the group is
     * not yet announced to the server.
     */
    fun newGroupConversation(
        numbers: Collection<com.zalrebex.zangi.core.model.contact.ContactNumber>,
        name: String?
    ): com.zalrebex.zangi.core.model.sms.Conversation {
        val group = ZangiGroup()
        group.filedUid = "gid" + java.util.UUID.randomUUID().toString().replace("-", "")
        group.filedName = name
        val me = com.zalrebex.zangi.core.utils.UserInfoHelper.getUsername()
        group.addMember(com.zalrebex.zangi.core.model.sms.ChatMember(me, com.zalrebex.zangi.core.model.sms.MemberRole.OWNER))
        for (number in numbers) {
            val jid = number.fullNumber ?: continue
            if (jid != me) group.addMember(com.zalrebex.zangi.core.model.sms.ChatMember(jid, com.zalrebex.zangi.core.model.sms.MemberRole.MEMBER))
        }
        val storage = com.zalrebex.zangi.ZangiEngine.getInstance().messageStorage()
        storage.insertGroup(group)
        val conversation = storage.getOrCreateConversation(group.filedUid!!, null, true, false)!!
        conversation.zangiGroup = group
        return conversation
    }

    /** Creates a group of [numbers] named [name], announces it and starts its group call. */
    fun createGroup(numbers: List<com.zalrebex.zangi.core.model.contact.ContactNumber>, name: String?) {
        val conversation = newGroupConversation(numbers, name)
        com.zalrebex.zangi.Engine.getInstance().messagingService.createGroup(conversation)
        conversation.zangiGroup?.let { startCall(it, false) }
    }

    /** Remembers the call of a room, so a missed group call can be joined while it lasts. */
    fun checkCallExist(room: String?, callId: String) {
        if (room != null) {
            callsByRoom[room] = callId
        }
    }

    /**
     * Checks of a group's conference call against the server: the server replacement keeps no
     * group calls, so a group has none to check or update here.
     */
    fun checkGroupExist(message: ZangiMessage?, group: ZangiGroup?) {
    }

    fun checkConferenceCallId(group: ZangiGroup?) {
    }

    fun checkRecentUpdate(group: ZangiGroup?) {
    }
}
