/*
 * Loads messages for the open conversation from storage. If any are found, it posts
 * RefreshMessagesRunnable to the main looper so they are handed to the view.
 */
package com.zalrebex.project.screens.sms

import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal class MessagesLoaderRunnable(val view: ConversationView) : Runnable {
    override fun run() {
        val listItemCount = view.conversationAdapter?.getItemCount()
        val limit = listItemCount
        var allMessage: List<ZangiMessage>? = null
        if (view.conversation != null) {
            // limit is the adapter's current item count, so limit!! throws when the view has no
            // adapter.
            allMessage = ZangiEngine.getInstance().getMessageStorage().getMessages(view.conversation?.conversationJid, view.loadMessagesCount, limit!!)
        }
        if (allMessage != null && !allMessage.isEmpty()) {
            Handler(Looper.getMainLooper()).post(RefreshMessagesRunnable(this, allMessage))
        }
    }
}
