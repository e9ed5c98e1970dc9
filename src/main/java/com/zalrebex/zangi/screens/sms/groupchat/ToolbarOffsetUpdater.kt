/*
 * Animation step that moves the group info header and the overlay together. It passes a computed
 * offset to the header's AppBarLayout behavior and relays out the header. As the fraction rises,
 * the overlay fades in, slides left into place, and its top margin shrinks toward zero.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.ValueAnimator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.zangi.Dimens
import com.google.android.material.appbar.AppBarLayout

internal class ToolbarOffsetUpdater(
    private val offsetFactor: Lazy<Number>,
    private val unusedB: kotlin.w.e_2,
    private val view: GroupInfoFragmentView
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val fraction = animator.animatedValue as Float
        // At fraction 0 the offset is minus the app bar height, and at 1 it is minus getOffset;
        // for example, height 200, offset 50 and fraction 0.5 give -100 - 25 = -125.
        val topOffset =
            ((fraction - 1) * GroupInfoFragmentView.getAppBarHeight(view) - GroupInfoFragmentView.getOffset(view) * fraction).toInt()
        val params =
            GroupInfoFragmentView.getHeaderLayout(view).layoutParams as CoordinatorLayout.LayoutParams
        (params.behavior as AppBarLayout.Behavior?)?.a(topOffset)
        GroupInfoFragmentView.getHeaderLayout(view).requestLayout()
        GroupInfoFragmentView.getOverlayLayout(view).alpha = fraction
        val overlay = GroupInfoFragmentView.getOverlayLayout(view)
        val overlayParams = overlay.layoutParams as CoordinatorLayout.LayoutParams
        overlayParams.topMargin = (offsetFactor.value.toFloat() * (1 - fraction)).toInt()
        overlay.x = Dimens.dp(100) * (1.0f - fraction)
    }
}
