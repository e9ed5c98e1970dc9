package com.zalrebex.zangi.managers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.events.RegistrationEventArgs

/**
 * Runs after the synchronous registration handling: the messaging service hears the new
 * registration state. Screens hear it through EventBus REGISTRATION_EVENT.
 */
internal class RegistrationEventRunnable(val args: RegistrationEventArgs) : Runnable {
    override fun run() {
        Engine.getInstance().getMessagingService()?.onRegistrationEvent(args)
    }
}
