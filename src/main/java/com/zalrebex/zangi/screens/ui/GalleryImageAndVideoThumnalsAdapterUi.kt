/*
 * Builds a square gallery grid cell from three layers added in drawing order: the thumbnail
 * filling the cell, a veil over it and a check mark in the top end corner. Each layer is a public
 * property for the adapter to fill.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.upcosystems.upco.R
import com.zalrebex.zangi.utils.ScreenUtils

/** A gallery grid cell: the thumbnail, a selection veil over it and a check mark. */
class GalleryImageAndVideoThumnalsAdapterUi(context: Context) : FrameLayout(context) {
    val thumbImages: ImageView? = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    /**
     * Starts transparent, so the thumbnail shows unchanged until the veil's colour is changed.
     */
    val selectedView: View? = View(context).apply { setBackgroundColor(Color.TRANSPARENT) }
    val selectedIcon: ImageView? = ImageView(context).apply {
        setImageResource(R.drawable.ic_selected_check_box)
        // The check mark starts hidden.
        visibility = View.GONE
    }

    init {
        addView(thumbImages, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(selectedView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The check mark is 24 dp square, pinned to the top end corner.
        val size = ScreenUtils.dpToPx(24)
        addView(selectedIcon, LayoutParams(size, size, Gravity.TOP or Gravity.END))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square cells: as tall as the column is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
