package com.zalrebex.zangi.screens.sms

import android.view.View
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.screens.ConversationScreen

/**
 * Task to scroll to a specific message position.
 */
internal class ScrollToMessageTask(
    private val conversationScreen: ConversationScreen,
    private val chatAdapter: ConversationAdapter?,
    private val messageId: Long
) : Runnable {
    /**
     * Requires chatAdapter to be set, or the !! throws. The progress layout is hidden only after
     * the scroll.
     */
    override fun run() {
        // Retrieve position based on message ID
        val positionForId = chatAdapter?.getPositionById(messageId)!!
        // Scroll to position in recycler view
        conversationScreen.recyclerView.scrollToPosition(positionForId)
        conversationScreen.searchMsgProgressLayout?.visibility = View.GONE
    }
}
