/*
 * Declares what the open chat can ask of the messaging layer: finding, creating, saving, sending,
 * editing, flagging and deleting messages, paging them by conversation, and keeping conversations,
 * group info, members and unread counts in step. An implementer must define every abstract member
 * from findConversation through onRegistration; the members after it already have bodies.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ChatController {
    fun findConversation(conversationId: String): Conversation?
    fun createMessage(text: String, isIncoming: Boolean, conversationId: String, replyMessage: ZangiMessage?): ZangiMessage?
    fun saveMessage(message: ZangiMessage)
    fun findMessage(messageId: String): ZangiMessage?
    fun deleteMessage(message: ZangiMessage)
    fun setMessageFlag(conversationId: String, isIncoming: Boolean, message: ZangiMessage)
    fun setMessageEdited(isEdited: Boolean, message: ZangiMessage)
    fun onMessageDelivered(message: ZangiMessage)
    fun updateMessageStatus(message: ZangiMessage, msgId: String)
    fun handleMessageAction(message: ZangiMessage, msgId: String, context: Context, zangiMessage: ZangiMessage)
    /**
     * Receives the same FileCompressState as onCompressProgress but must be implemented; it gets
     * an Int status, a String payload and a Long file id, where onCompressProgress gets a progress
     * value, a msgId and a size.
     */
    fun onEvent(eventType: MessagingService.FileCompressState, status: Int, data: String, fileId: Long)
    /**
     * fromDate may be null, while kind and fromId must always be given.
     */
    fun getMessages(conversationId: String, kind: Int, fromId: Int, fromDate: Long?): List<ZangiMessage>
    fun removeConversation(conversationId: String)
    fun clearConversation(conversationId: String)
    fun updateConversation(conversation: Conversation)
    /**
     * Delivers its String result through callback instead of a return value, so an implementation
     * may answer after the call has returned; text is a CharSequence, so styled text can be passed
     * in.
     */
    fun requestConversationText(
        conversation: Conversation,
        text: CharSequence,
        callback: (String) -> Unit
    )

    fun setIncompleteText(conversation: Conversation, text: String)
    fun updateGroupInfo(conversationId: String, text: String, name: String)
    fun setGroupMembers(conversationId: String, members: List<ChatMember>)
    /**
     * Returns a nullable message; email, mentions and replyMessage are optional, and mentions maps
     * a String to an Int.
     */
    fun sendMessage(
        text: String,
        conversationId: String,
        email: String?,
        isGroup: Boolean,
        mentions: Map<String, Int>?,
        replyMessage: ZangiMessage?,
        flag: Boolean
    ): ZangiMessage?

    fun markRead(message: ZangiMessage)
    fun getUnreadCountFor(conversationId: String): Int
    fun onUnreadChanged(isBlocked: Boolean, conversationId: String, unreadCount: Int)
    fun refresh()
    fun removeMessage(message: ZangiMessage)
    fun removeJid(conversationId: String)
    fun getCurrentConversation(): Conversation?
    fun onRegistration(event: RegistrationEventArgs)

    // What the messaging service reports to the open chat; each does nothing unless overridden.
    fun onMessageAdded(message: ZangiMessage) {}
    fun onMessageSending(message: ZangiMessage) {}
    fun onMessageStatusChanged(message: ZangiMessage) {}
    fun onMessageEdited(message: ZangiMessage) {}
    /**
     * Receives only a msgId, whereas deleteMessage above takes the whole ZangiMessage.
     */
    fun onMessageDeleted(msgId: String) {}
    fun onMessageUpdated(flag: Boolean, message: ZangiMessage) {}
    fun updateMessage(message: ZangiMessage, conversationJid: String?) {}
    fun replaceMessage(conversationJid: String?, oldMsgId: String?, newMsgId: String?) {}
    fun onLowDataUsage(message: ZangiMessage) {}
    fun showNotEnoughStorage() {}
    fun onGroupEvent(conversation: Conversation?, action: String) {}
    fun onMembersChanged(conversationJid: String?, members: List<ChatMember>) {}
    fun onConversationEvent(value: String) {}
    fun onCompressProgress(state: MessagingService.FileCompressState, progress: Int, msgId: String, size: Long) {}
    fun onRegistrationEvent(event: RegistrationEventArgs) {}
}
