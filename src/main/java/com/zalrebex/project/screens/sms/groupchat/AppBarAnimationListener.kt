/*
 * Animator listener that, on each frame, moves the group info app bar to an interpolated offset
 * and fades, re-margins and slides the nested scroll view to match animation progress from 0 to 1.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.getDp
import com.google.android.material.appbar.AppBarLayout

internal class AppBarAnimationListener(
    private val collapsingOffsetStart: Int,
    private val conversationViewBottomMargin: Int,
    private val fragment: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val progress: Float = valueAnimator.animatedValue as Float
        val collapsingOffset: Int =
            collapsingOffsetStart + ((((-fragment.COLLAPSING_TOOLAR_OFFSET_START) - collapsingOffsetStart) * (1 - progress)).toInt())
        val params: CoordinatorLayout.LayoutParams =
            fragment.appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams
        var behavior: AppBarLayout.Behavior? = params.behavior as AppBarLayout.Behavior?
        if (behavior != null) {
            behavior.topAndBottomOffset = collapsingOffset
        }
        fragment.appBarLayout.requestLayout()
        // Progress 1 gives alpha 0.4.
        fragment.nestedScrollView.alpha = progress - 0.6f
        (fragment.nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams).topMargin =
            conversationViewBottomMargin - fragment.appBarLayout.bottom
        // Shifts the content 100dp right at progress 0 and not at all at progress 1.
        fragment.nestedScrollView.x = (100.getDp() * (1 - progress))
    }
}
