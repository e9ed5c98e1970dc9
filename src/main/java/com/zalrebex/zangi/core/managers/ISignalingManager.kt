/*
 * Declares the callbacks the signalling side invokes on an implementer: invite events with a
 * reason code, network changes, registration results, missed pushes and a request to open the
 * conference screen.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs

/** Receives what the signalling service reports: registration and call events. */
interface ISignalingManager {
    fun actionInviteEvent(args: InviteEventArgs, reason: Int)
    fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs?)
    fun actionRegistrationEvent(args: RegistrationEventArgs?)
    /**
     * isConference tells a missed conference from a one-to-one call; any of the three strings may
     * be null.
     */
    fun missedPushNotify(number: String?, displayName: String?, details: String?, isConference: Boolean)
    fun openConferenceCallScreen(errorType: Int)
}
