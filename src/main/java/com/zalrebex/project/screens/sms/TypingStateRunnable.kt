/*
 * Sets the view's typing state to 1 with the given object. The object must be a TypingObject, or
 * the cast throws.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.zangi.core.model.sms.TypingObject
import java.io.Serializable

internal class TypingStateRunnable(private val listener: TypingIntentHandler, private val typingObject: Serializable) : Runnable {
    override fun run() {
        listener.view.setTypingState(1, typingObject as TypingObject)
    }
}
