/*
 * Declares a listener that MessageStorage.setCacheListener accepts and getCacheListener returns,
 * with callbacks for single messages, notifications alone or batched with their messages, removed
 * messages and jids, updated conversations and a full clear. It also answers queries about the
 * open conversation, whether a jid is active and whether it is busy.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ChatCacheListener {
    /** The msgId of the message the open chat replies to, null when none. */
    fun getConversationJid(): String?
    fun isJidActive(jid: String): Boolean
    fun isBusy(): Boolean
    fun onMessage(message: ZangiMessage)
    fun onNotification(notification: MsgNotification, message: ZangiMessage?)
    fun onNotificationsBatch(notifications: HashMap<MsgNotification, MutableList<ZangiMessage>>)
    fun onMessageRemoved(message: ZangiMessage)
    fun onJidRemoved(jid: String)
    fun onConversationUpdated(jid: String, conversation: Conversation)
    fun onClear()
}
