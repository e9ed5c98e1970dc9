package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.EventBus

/** Group rooms; told when the signalling connection is up. */
object RoomManager {
    @Volatile
    var isConnected = false
        private set

    fun connected() {
        isConnected = true
    }

    /** The group conversation the open room screens show. */
    @Volatile
    var conversation: Conversation? = null

    /** The open room screens (RoomModel), newest last. */
    val models = java.util.concurrent.CopyOnWriteArrayList<RoomModel>()

    fun addModel(model: RoomModel) {
        if (!models.contains(model)) models.add(model)
    }

    fun removeModel(model: RoomModel) {
        models.remove(model)
    }

    /** The members of a group changed: the screens showing it are told. */
    fun membersChanged(conversation: Conversation?) {
        conversation ?: return
        EventBus.post(EventBus.EventType.GROUP_CHANGED, conversation)
        if (conversation.conversationJid == this.conversation?.conversationJid) {
            this.conversation = conversation
        }
        for (model in models) model.onMembersChanged()
    }
}
