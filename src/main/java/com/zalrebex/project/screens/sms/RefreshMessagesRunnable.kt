package com.zalrebex.project.screens.sms

/**
 * Delivers loaded messages to the view.
 */
internal class RefreshMessagesRunnable(private val listener: MessagesLoaderRunnable, private val resultList: List<Any?>) : Runnable {
    override fun run() {
        listener.view.onRefreshComplete(resultList)
        // Cleared only after the results have been passed to onRefreshComplete.
        listener.view.mIsLoading = false
    }
}
