/*
 * Computes the notification status text on the calling thread, then posts it to the main looper to
 * set the preview row's text view, if one exists.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.os.Handler
import android.os.Looper

internal class NotificationPreviewLoader(
    private val fragment: GroupInfoFragmentView
) : Runnable {
    override fun run() {
        val checkNotification = fragment.checkNotificationIsOn()
        Handler(Looper.getMainLooper()).post {
            fragment.getPropertyTextView(fragment.notificationPreviewLayout)?.text = checkNotification
        }
    }
}
