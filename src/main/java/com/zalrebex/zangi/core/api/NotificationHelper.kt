package com.zalrebex.zangi.core.api

/** The app's notifications: the missed-call count shown in the missed-call notification. */
object NotificationHelper {
    @Volatile
    private var missedCalls = 0

    /** Missed calls notified since the notification was last cleared. */
    fun getMissedCallsCount(): Int = missedCalls

    fun onMissedCallShown() {
        missedCalls++
    }

    /** The user has seen the missed calls. */
    fun clearMissedCalls() {
        missedCalls = 0
    }

    /** Notifications arrive over the signalling link once it is up; nothing else to open. */
    fun connect() {
    }
}
