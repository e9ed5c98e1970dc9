/*
 * Full-size RecyclerView for the recent-items page of the bottom panel. It enables nested
 * scrolling and a fixed left-to-right layout at construction. Each configuration change goes to an
 * optional delegate before the base class handles it.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChatRecentViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    /**
     * Optional listener. When it is null, configuration changes reach only the RecyclerView
     * itself.
     */
    var delegate: ChatRecentViewBottomAdapterItemDelegate? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Nested scrolling and layoutDirection exist only from these API levels, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The delegate runs before super, so it sees the change before the list reacts to it.
        delegate?.recentViewConfigChange()
        super.onConfigurationChanged(newConfig)
    }

    interface ChatRecentViewBottomAdapterItemDelegate {
        fun recentViewConfigChange()
    }
}
