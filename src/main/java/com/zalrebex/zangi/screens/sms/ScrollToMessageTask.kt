package com.zalrebex.zangi.screens.sms

import android.view.View
import com.zalrebex.zangi.screens.ConversationScreen

/**
 * Task to scroll to a specific message position.
 */
internal class ScrollToMessageTask(
    private val conversationScreen: ConversationScreen,
    private val smsScreen: SmsConversationScreen,
    private val messageId: Long
) : Runnable {
    /**
     * Requires chatAdapter to be set, or the !! throws. The progress layout is hidden only after
     * the scroll.
     */
    override fun run() {
        // Retrieve position based on message ID
        val positionForId = smsScreen.chatAdapter?.getPositionForId(messageId)!!
        // Scroll to position in recycler view
        conversationScreen.recyclerView.scrollToPosition(positionForId)
        smsScreen.conversationScreen?.searchMsgProgressLayout?.visibility = View.GONE
    }
}
