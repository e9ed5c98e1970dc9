/*
 * Declares what the chat screen calls on its presenter: sending text, files, stickers and
 * locations, typing and seen notices, and lookups of conversations and messages. The view is held
 * through a WeakReference, so the presenter does not keep a closed screen alive and has to handle
 * a cleared reference.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.lang.ref.WeakReference

/** What the chat screen asks of its presenter: sending, typing, seen, lookups. */
interface IConversationPresenter {
    var view: WeakReference<IConversationView>?
    fun getUnreadMessagesCount(conversationJid: String?): Int
    /**
     * The return type is nullable, so a caller has to handle a null message.
     */
    fun sendMessage(to: String?, text: String, email: String?, isGroup: Boolean, info: Map<String, Int>?,
                    replyMessage: ZangiMessage?, tagRanges: String?, isOutgoingSms: Boolean): ZangiMessage?
    fun sendFile(message: ZangiMessage, filePath: String?, context: Context, replyMessage: ZangiMessage?)
    /**
     * Unlike sendFile, this takes no reply message.
     */
    fun configureFile(message: ZangiMessage, filePath: String?, context: Context)
    fun sendSticker(sticker: String, isGroup: Boolean, replyMessage: ZangiMessage?)
    /**
     * Returns a nullable message, as sendMessage does.
     */
    fun sendLocation(msgInfo: String, isGroup: Boolean, msg: String, replyMessage: ZangiMessage?): ZangiMessage?
    fun sendTyping(isTyping: Boolean, to: String?, isGroup: Int)
    fun sendMessagesSeen(conversationJid: String)
    fun getConversationByNumber(number: String?): Conversation?
    fun getMessageById(msgId: String?): ZangiMessage?
    fun deleteConversation(conversation: Conversation?)
}
