package com.zalrebex.project.screens.sms.groupchat

import android.content.DialogInterface
import com.zalrebex.zangi.managers.NotificationSettings as NotificationManager
import java.lang.ref.WeakReference

/**
 * The notification-preview dialog of the group info screen: item 0 switches the preview on for
 * the room's conversation, item 1 off; the row then shows the new state.
 */
internal class NotificationOptionClickListener(
    private val fragment: GroupInfoFragmentView
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val notificationSettings = NotificationManager()
        val notificationManager = WeakReference<NotificationManager?>(notificationSettings)
        if (which == 0) {
            NotificationOnSetter(this, notificationManager).run()
        } else {
            NotificationOffSetter(this, notificationManager).run()
        }
        fragment.getPropertyTextView(fragment.notificationPreviewLayout)?.text = fragment.checkNotificationIsOn()
        dialog?.dismiss()
    }
}
