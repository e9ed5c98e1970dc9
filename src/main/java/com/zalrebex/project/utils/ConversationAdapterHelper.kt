package com.zalrebex.project.utils

import android.view.View
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/** What the chat list tells its bubbles: the row of the message being edited is dimmed. */
class ConversationAdapterHelper(private val editedMessageId: () -> String?) {
    fun setAlpha(message: ZangiMessage, baseView: View) {
        baseView.alpha = if (message.msgId != null && message.msgId == editedMessageId()) 0.5f else 1f
    }
}
