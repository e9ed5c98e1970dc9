package com.zalrebex.project.screens.ui

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R

/** The page of a permission step: a picture, a title, what the permission is for, and Continue. */
class RegistrationPermissionFragmentUI(context: Context) : LinearLayout(context) {
    val imageView = ImageView(context)
    val titleTextView = TextView(context)
    val permissionDesc = TextView(context)
    val continueBtn = TextView(context)
    /** Where the page sits from the top; it stays there through layout passes. */
    val heightView = 0

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(imageView)
        titleTextView.textSize = 20f
        titleTextView.gravity = Gravity.CENTER
        addView(titleTextView)
        permissionDesc.gravity = Gravity.CENTER
        addView(permissionDesc)
        continueBtn.setText(R.string.continue_txt)
        continueBtn.gravity = Gravity.CENTER
        continueBtn.setPadding(pad, pad / 2, pad, pad / 2)
        addView(continueBtn)
    }
}
