/*
 * Declares the callbacks a conversation screen implements, so that message, group, profile,
 * registration and file-conversion events can be delivered to it. The two getters let the caller
 * read back the screen's context and conversation, and either may be null. Implementers must
 * accept null for every parameter whose type ends in a question mark.
 */
package com.zalrebex.project.screens

import android.content.Context
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService

/**
 * What the conversation presenter tells the open chat screen: messages that arrived, changed or
 * went away, group and profile events, and transfer progress.
 */
interface IConversationView {
    fun getConversationContext(): Context?
    fun getConversation(): Conversation?
    fun messageRecived(message: ZangiMessage)
    fun messageSent(message: ZangiMessage)
    fun messageEdited(message: ZangiMessage)
    /**
     * Deletion passes only the message id, unlike the other per-message callbacks, which pass the
     * whole message.
     */
    fun messageDeleted(msgId: String)
    fun updateMessageItem(message: ZangiMessage)
    /**
     * Both the message and the conversation id may be null here and in the next callback.
     */
    fun updateMessageStatus(message: ZangiMessage?, conversationJid: String?)
    fun updateConversationWithMessage(message: ZangiMessage?, conversationJid: String?)
    fun replaceMessage(jid: String?, msgId1: String, msgId2: String)
    fun deleteSelectedMessage(msg: ZangiMessage?, b: Boolean)
    fun groupEvent(conversation: Conversation, action: String)
    fun leavedFromConversation()
    fun mediaFileConverte(state: MessagingService.FileCompressState, progress: Int, msgId: String, parentId: Long)
    fun memoryIsFull()
    fun notZangiUser(message: ZangiMessage?)
    fun singleStickerDownloaded(result: Boolean, message: ZangiMessage)
    fun tarnsferIdCreated(newId: String, zangiMessage: ZangiMessage)
    fun sendMessageSeen()
    fun profileChanged(phoneNumber: String?)
    fun registrationEvent(args: RegistrationEventArgs?)
}
