/*
 * Full-size RecyclerView for the smile page of the bottom panel. At construction it turns on
 * nested scrolling from API 21 and forces left-to-right layout from API 17.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChatSmileViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }
}
