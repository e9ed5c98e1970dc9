package com.zalrebex.zangi.screens.sms

import android.animation.ValueAnimator

/**
 * Listener that moves the conversation screen horizontally and fades it out.
 */
internal class ChatViewAnimationListener(
    private val offset: Int,
    private val smsScreen: SmsConversationScreen
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * Example: offset 300, value 0.25 gives translationX 150 * 0.25 = 37.5 and alpha 0.5. The view
     * is fully transparent at value 0.5.
     */
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // Retrieve animation value
        val value = valueAnimator.animatedValue as Float
        // Get conversation screen layout
        val root = smsScreen.conversationScreen
        // Configure translation X
        root?.translationX = (offset / 2) * value

        // Fade the View out
        root?.alpha = 1 - value * 2
    }
}
