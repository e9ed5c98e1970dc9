/*
 * Bridges the chat screen and the messaging layer. Requests from the screen and from
 * ChatController go to the messaging service or to message storage, and both are fetched from the
 * engine singletons on each use. Events from the service are passed on to the screen. The screen
 * is held through a weak reference set from outside, so every event is dropped once the screen is
 * gone or unset. Most per-message events go through openView, which delivers only to a screen
 * showing the message's chat. Status changes are posted to the main thread, while the other
 * callbacks call the screen on the caller's thread.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.screens.ChatScreenManager
import java.lang.ref.WeakReference

/**
 * Between the open chat screen and the messaging service: the screen's sends go to the service,
 * and what the service reports about the open conversation goes to the screen (held weakly).
 */
class ConversationPresenter : IConversationPresenter, ChatController {

    override var view: WeakReference<IConversationView>? = null

    /**
     * These are getters, not stored values: the engine's service and storage are looked up again
     * on every access.
     */
    private val messaging get() = Engine.getInstance().getMessagingService()
    private val storage get() = ZangiEngine.getInstance().getMessageStorage()

    /** The screen, when it shows the conversation with this jid (any, for a null jid). */
    private fun openView(jid: String?): IConversationView? {
        val v = view?.get() ?: return null
        val current = v.getConversation()?.conversationJid
        // A screen whose conversation has no jid yet still receives the call. With jid "g1" while
        // the screen shows "g2", the result is null and the event is dropped.
        return if (jid == null || current == null || jid == current) v else null
    }

    // ---- the screen's requests

    override fun getUnreadMessagesCount(conversationJid: String?): Int = storage.getUnreadCount(conversationJid)

    /** Blank text is not sent. */
    override fun sendMessage(to: String?, text: String, email: String?, isGroup: Boolean, info: Map<String, Int>?,
                             replyMessage: ZangiMessage?, tagRanges: String?, isOutgoingSms: Boolean): ZangiMessage? {
        // A null recipient, or text that is empty or whitespace only such as "  ", returns null
        // and nothing is sent.
        if (to == null || text.isBlank()) return null
        return messaging.sendTextMessage(to, text, email, isGroup, info, replyMessage, isOutgoingSms)
    }

    override fun sendFile(message: ZangiMessage, filePath: String?, context: Context, replyMessage: ZangiMessage?) {
        // A null path keeps whatever path the message already carries.
        if (filePath != null) message.filePath = filePath
        messaging.sendFileMessage(message, replyMessage)
    }

    override fun configureFile(message: ZangiMessage, filePath: String?, context: Context) {
        if (filePath != null) message.filePath = filePath
    }

    override fun sendSticker(sticker: String, isGroup: Boolean, replyMessage: ZangiMessage?) {
        messaging.sendStickerToCurrentConversation(sticker, isGroup, replyMessage)
    }

    override fun sendLocation(msgInfo: String, isGroup: Boolean, msg: String, replyMessage: ZangiMessage?): ZangiMessage? =
        messaging.sendLocationToCurrentConversation(msgInfo, isGroup, msg, replyMessage)

    override fun sendTyping(isTyping: Boolean, to: String?, isGroup: Int) {
        if (to != null) messaging.sendTyping(isTyping, to, isGroup)
    }

    /** Marks the conversation's unread messages read here. */
    override fun sendMessagesSeen(conversationJid: String) {
        // Scans every unread message in storage and marks as seen only the incoming ones of this
        // chat. It then sets the conversation's unread counter to 0.
        storage.getUnreadMessages().filter { it.chat == conversationJid && it.isIncoming }.forEach {
            storage.updateMessageSeen(it)
        }
        storage.setUnreadMessageCount(0, storage.getConversationByJid(conversationJid))
    }

    override fun getConversationByNumber(number: String?): Conversation? = storage.getConversation(number)

    override fun getMessageById(msgId: String?): ZangiMessage? = storage.getMessageByMsgId(msgId, false)

    override fun deleteConversation(conversation: Conversation?) {
        storage.deleteConversation(conversation)
    }

    // ---- ChatController: requests by conversation id

    override fun findConversation(conversationId: String): Conversation? = storage.getConversationByJid(conversationId)

    override fun createMessage(text: String, isIncoming: Boolean, conversationId: String, replyMessage: ZangiMessage?): ZangiMessage? =
        sendMessage(conversationId, text, null, findConversation(conversationId)?.isGroup ?: false, null, replyMessage, null, false)

    override fun saveMessage(message: ZangiMessage) = storage.saveMessage(message)

    override fun findMessage(messageId: String): ZangiMessage? = getMessageById(messageId)

    override fun deleteMessage(message: ZangiMessage) = messaging.deleteMessages(listOf(message))

    override fun setMessageFlag(conversationId: String, isIncoming: Boolean, message: ZangiMessage) {
        // The flag is written onto the message before it is stored, so storage receives the new
        // incoming value.
        message.isIncoming = isIncoming
        storage.updateMessageState(message)
    }

    override fun setMessageEdited(isEdited: Boolean, message: ZangiMessage) = storage.updateMessageContent(message)

    override fun onMessageDelivered(message: ZangiMessage) = storage.markDelivered(message)

    override fun updateMessageStatus(message: ZangiMessage, msgId: String) = storage.updateMessageStatus(message)

    override fun handleMessageAction(message: ZangiMessage, msgId: String, context: Context, zangiMessage: ZangiMessage) {
        openView(message.chat)?.updateMessageItem(zangiMessage)
    }

    override fun onEvent(eventType: MessagingService.FileCompressState, status: Int, data: String, fileId: Long) {
        view?.get()?.mediaFileConverte(eventType, status, data, fileId)
    }

    override fun getMessages(conversationId: String, kind: Int, fromId: Int, fromDate: Long?): List<ZangiMessage> =
        storage.getMessages(conversationId, kind, fromId)

    override fun removeConversation(conversationId: String) = deleteConversation(findConversation(conversationId))

    /**
     * Makes the same storage call as removeJid.
     */
    override fun clearConversation(conversationId: String) = storage.purgeJid(conversationId)

    override fun updateConversation(conversation: Conversation) = storage.updateConversationDetails(conversation)

    override fun requestConversationText(conversation: Conversation, text: CharSequence, callback: (String) -> Unit) {
        // Hands the text back at once, as a String, on the caller's thread.
        callback(text.toString())
    }

    override fun setIncompleteText(conversation: Conversation, text: String) {
        conversation.incompleteText = text
        storage.updateConversationDetails(conversation)
    }

    override fun updateGroupInfo(conversationId: String, text: String, name: String) {
        // Only the new name goes to the service; a conversation not found in storage changes
        // nothing.
        findConversation(conversationId)?.let { messaging.changeGroupName(it, name) }
    }

    override fun setGroupMembers(conversationId: String, members: List<ChatMember>) {
        val conversation = findConversation(conversationId) ?: return
        // Each member is added with its own call, in list order; an empty list or an unknown id
        // adds none.
        members.forEach { messaging.addMember(conversation, it, false) }
    }

    override fun sendMessage(text: String, conversationId: String, email: String?, isGroup: Boolean, mentions: Map<String, Int>?,
                             replyMessage: ZangiMessage?, flag: Boolean): ZangiMessage? =
        sendMessage(conversationId, text, email, isGroup, mentions, replyMessage, null, flag)

    override fun markRead(message: ZangiMessage) = storage.updateReadState(message)

    override fun getUnreadCountFor(conversationId: String): Int = getUnreadMessagesCount(conversationId)

    override fun onUnreadChanged(isBlocked: Boolean, conversationId: String, unreadCount: Int) {
        // Stores the count the caller gives, without recounting from storage.
        storage.setUnreadMessageCount(unreadCount, findConversation(conversationId))
    }

    override fun refresh() {
        ChatScreenManager.refreshConversationView()
    }

    override fun removeMessage(message: ZangiMessage) {
        openView(message.chat)?.deleteSelectedMessage(message, true)
    }

    override fun removeJid(conversationId: String) = storage.purgeJid(conversationId)

    /**
     * Prefers the screen's conversation. With no screen, or a screen showing none, it falls back
     * to ChatScreenManager's current conversation.
     */
    override fun getCurrentConversation(): Conversation? = view?.get()?.getConversation() ?: ChatScreenManager.currentConversation

    override fun onRegistration(event: RegistrationEventArgs) {
        view?.get()?.registrationEvent(event)
    }

    // ---- ChatController: what the messaging service reports

    override fun onMessageAdded(message: ZangiMessage) {
        val v = openView(message.chat) ?: return
        // Incoming messages appear as received and the user's own as sent.
        if (message.isIncoming) v.messageRecived(message) else v.messageSent(message)
    }

    /** The stored copy carries what the link has reported since (the server's receipt may come first). */
    override fun onMessageSending(message: ZangiMessage) {
        openView(message.chat)?.messageSent(storage.getMessageByMsgId(message.msgId, true) ?: message)
    }

    /** Receipts come on the link's thread; the screen's list is changed on the main thread. */
    override fun onMessageStatusChanged(message: ZangiMessage) {
        // A new Handler is made per call. The jid check runs on the main thread when the post
        // executes, so it tests the screen open at that moment.
        Handler(Looper.getMainLooper()).post { openView(message.chat)?.updateMessageStatus(message, message.chat) }
    }

    override fun onMessageEdited(message: ZangiMessage) {
        openView(message.chat)?.messageEdited(message)
    }

    override fun onMessageDeleted(msgId: String) {
        // Not filtered by conversation, because only the id is known here, so any open screen gets
        // it.
        view?.get()?.messageDeleted(msgId)
    }

    override fun onMessageUpdated(flag: Boolean, message: ZangiMessage) {
        openView(message.chat)?.updateMessageItem(message)
    }

    override fun updateMessage(message: ZangiMessage, conversationJid: String?) {
        openView(conversationJid)?.updateConversationWithMessage(message, conversationJid)
    }

    override fun replaceMessage(conversationJid: String?, oldMsgId: String?, newMsgId: String?) {
        // Both ids are needed; if either is missing, the replacement is dropped.
        if (oldMsgId == null || newMsgId == null) return
        openView(conversationJid)?.replaceMessage(conversationJid, oldMsgId, newMsgId)
    }

    override fun showNotEnoughStorage() {
        view?.get()?.memoryIsFull()
    }

    override fun onGroupEvent(conversation: Conversation?, action: String) {
        // A null conversation is dropped before the jid check.
        if (conversation != null) openView(conversation.conversationJid)?.groupEvent(conversation, action)
    }

    override fun onCompressProgress(state: MessagingService.FileCompressState, progress: Int, msgId: String, size: Long) {
        // Goes to whichever screen is open without a conversation check, as onEvent does.
        view?.get()?.mediaFileConverte(state, progress, msgId, size)
    }

    override fun onRegistrationEvent(event: RegistrationEventArgs) {
        // Both registration callbacks forward to the same screen method.
        view?.get()?.registrationEvent(event)
    }
}
