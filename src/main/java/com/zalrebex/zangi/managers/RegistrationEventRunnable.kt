package com.zalrebex.zangi.managers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView

/**
 * Runs after the synchronous registration handling. The contact view is updated only while its
 * weak reference still holds it.
 */
internal class RegistrationEventRunnable(val args: RegistrationEventArgs) : Runnable {
    override fun run() {
        Engine.getInstance().getMessagingService()?.onRegistrationEvent(args)
        val view = ContactInfoFragmentView.getWeakInstance().get()
        if (view != null) {
            view.updateRegistrationState(args)
        }
    }
}
