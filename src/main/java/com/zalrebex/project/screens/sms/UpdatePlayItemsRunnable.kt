/*
 * Refreshes the adapter's play items, and does nothing if there is no adapter.
 */
package com.zalrebex.project.screens.sms

internal class UpdatePlayItemsRunnable(private val listener: ChatSensorListener) : Runnable {
    override fun run() {
        listener.view.conversationAdapter?.updatePlayItems()
    }
}
