/*
 * On each animation frame, slides the conversation screen right and fades it out by the animated
 * value.
 */
package com.zalrebex.project.screens.sms

import android.animation.ValueAnimator

internal class WidthAnimatorUpdateListener(private val width: Int, private val view: ConversationView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Float
        val conversationScreen = view.conversationScreen ?: return

        // With width 600 and value 0.25, translationX is 75 and alpha is 0.5. At value 0.5, alpha
        // reaches 0.
        conversationScreen.translationX = (width / 2 * value)
        conversationScreen.alpha = 1.0f - value * 2
    }
}
