/*
 * Hands the loaded messages to the view and then clears the view's loading flag.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal class RefreshMessagesRunnable(private val listener: MessagesLoaderRunnable, private val resultList: List<ZangiMessage>) : Runnable {
    override fun run() {
        listener.view.onRefreshComplete(resultList)
        listener.view.mIsLoading = false
    }
}
