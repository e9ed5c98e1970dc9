package com.zalrebex.zangi.utils

import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.TextView

/** View effects and text styling shared by the screens. */
object AnimationUtils2 {

    /** Shows the view's text as HTML (bold parts, links that open). */
    @JvmStatic
    fun applyStyle(view: TextView?) {
        if (view == null) return
        view.text = Html.fromHtml(view.text.toString())
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Scrolls a one-line text that does not fit (marquee). */
    @JvmStatic
    fun animate(view: TextView?) {
        if (view == null) return
        view.setSingleLine(true)
        view.ellipsize = TextUtils.TruncateAt.MARQUEE
        view.marqueeRepeatLimit = -1
        view.isSelected = true
    }
}
