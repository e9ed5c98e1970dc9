/*
 * Drives the app bar and content on each frame of an animation whose value runs from 0 to 1. The
 * bar's offset moves between the two collapsing constants. The scroll view fades in, slides from
 * 100dp right to 0, and its top margin shrinks from deltaCollapsingOffset to 0.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.getDp
import com.google.android.material.appbar.AppBarLayout

internal class ToolbarOffsetUpdater(
    private val deltaCollapsingOffset: Lazy<Number?>,
    private val fragment: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val progress: Float = valueAnimator.animatedValue as Float
        // E.g. START 200, END 100, progress 0.5 gives -100 - 50 = -150; progress 0 gives -START
        // and progress 1 gives -END.
        val collapsingOffset: Int =
            ((progress - 1) * (fragment.COLLAPSING_TOOLAR_OFFSET_START) - (fragment.COLLAPSING_TOOLAR_OFFSET_END) * progress).toInt()
        val params: CoordinatorLayout.LayoutParams =
            fragment.appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams
        var behavior: AppBarLayout.Behavior? = params.behavior as AppBarLayout.Behavior?
        if (behavior != null) {
            behavior.topAndBottomOffset = collapsingOffset
        }
        fragment.appBarLayout.requestLayout()
        // Fades the content in from 0 to fully opaque.
        fragment.nestedScrollView.alpha = progress
        (fragment.nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams).topMargin =
            ((deltaCollapsingOffset.value!!.toFloat() * (1 - progress)).toInt())
        // Starts 100dp to the right and ends at x 0.
        fragment.nestedScrollView.x = (100.getDp() * (1 - progress))
    }
}
