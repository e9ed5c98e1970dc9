/*
 * Drives the group info header and overlay from one animated fraction. It computes an offset and
 * passes it to the header's AppBarLayout behavior, then relays out the header. As the fraction
 * rises, the overlay fades in, slides left into place, and keeps its top margin tied to the
 * header's bottom edge.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.zangi.Dimens
import com.google.android.material.appbar.AppBarLayout

internal class AppBarAnimationListener(
    private val fromOffset: Int,
    private val topMarginBase: Int,
    private val view: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val fraction = animator.animatedValue as Float
        val maxScroll = -GroupInfoFragmentView.getAppBarHeight(view)
        // The offset is maxScroll, the negative app bar height, at fraction 0 and fromOffset at 1;
        // for example, height 200, from 0 and fraction 0.5 give -100.
        val scrollOffset = fromOffset + ((maxScroll - fromOffset) * (1 - fraction)).toInt()
        val params =
            GroupInfoFragmentView.getHeaderLayout(view).layoutParams as CoordinatorLayout.LayoutParams
        (params.behavior as AppBarLayout.Behavior?)?.a(scrollOffset)
        GroupInfoFragmentView.getHeaderLayout(view).requestLayout()
        GroupInfoFragmentView.getOverlayLayout(view).alpha = fraction - 0.6f
        val overlay = GroupInfoFragmentView.getOverlayLayout(view)
        val overlayParams = overlay.layoutParams as CoordinatorLayout.LayoutParams
        overlayParams.topMargin = topMarginBase - GroupInfoFragmentView.getHeaderLayout(view).bottom
        overlay.x = Dimens.dp(100) * (1.0f - fraction)
    }
}
