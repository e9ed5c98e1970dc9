/*
 * Runnable that records notifications as on for the current room's conversation, keyed by
 * NOTIFICATION plus its JID.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.managers.NotificationSettings as NotificationManager
import java.lang.ref.WeakReference

internal class NotificationOnSetter(
    private val parent: NotificationOptionClickListener,
    private val notificationManager: WeakReference<NotificationManager?>
) : Runnable {
    override fun run() {
        // Writes nothing if the settings object has been collected; a null conversation yields the
        // key NOTIFICATIONnull.
        notificationManager.get()?.insertNotificationStatus(
            "NOTIFICATION" + RoomManager.conversation?.conversationJid,
            true
        )
    }
}
