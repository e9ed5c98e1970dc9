/*
 * Main-thread step for invite events: handleInviteEvent runs first, then the call notifier updates
 * against its result.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.events.InviteEventArgs

internal class InviteEventRunnable(val args: InviteEventArgs) : Runnable {
    override fun run() {
        SignalingEventManager.handleInviteEvent(args)
        Engine.getInstance().getCallNotifier().update()
    }
}
