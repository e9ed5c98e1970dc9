package com.zalrebex.zangi.core.utils

/**
 * Where each call has got to, by call id: the last event tracked for it.
 */
object AnalyticsTracker {
    enum class AnalyticsEvent {
        IN_CALL,
        CALL_FINISHED
    }

    private val calls = java.util.concurrent.ConcurrentHashMap<String, AnalyticsEvent>()

    val tracker: AnalyticsTracker
        get() = this

    fun trackEvent(callId: String?, event: AnalyticsEvent) {
        if (callId != null) {
            calls[callId] = event
        }
    }

    fun track(callId: String?, event: AnalyticsEvent) = trackEvent(callId, event)

    fun hasCall(callId: String?): Boolean = callId != null && calls.containsKey(callId)

    fun isInState(callId: String?, event: AnalyticsEvent): Boolean = callId != null && calls[callId] == event
}
