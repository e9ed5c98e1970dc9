package com.zalrebex.zangi.core.api

import androidx.core.app.NotificationManagerCompat
import com.zalrebex.zangi.MainApplication

/** The app's notifications: the missed-call count shown in the missed-call notification. */
object NotificationHelper {
    @Volatile
    private var missedCalls = 0

    /** Missed calls since the notification was last cleared, the one being notified included. */
    fun getMissedCallsCount(): Int = missedCalls

    fun onMissedCall() {
        missedCalls++
    }

    /** The user has seen the missed calls. */
    fun clearMissedCalls() {
        missedCalls = 0
    }

    /** Removes all of the app's notifications. */
    fun cancelAll() {
        NotificationManagerCompat.from(MainApplication.getMainContext()).cancelAll()
    }

    /** Removes the message notification of the chat with that jid. */
    fun cancel(jid: String?) {
        if (jid == null) return
        NotificationManagerCompat.from(MainApplication.getMainContext()).cancel(jid.hashCode())
    }

    /** Notifications arrive over the signalling link once it is up; nothing else to open. */
    fun connect() {
    }
}
