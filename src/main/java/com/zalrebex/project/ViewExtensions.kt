package com.zalrebex.project

import android.content.res.Resources
import android.view.View

/** dp to pixels: getDp(5) or 5.getDp(). */
fun getDp(value: Int): Int = Math.round(value * Resources.getSystem().displayMetrics.density)

fun getDp(value: Float): Int = Math.round(value * Resources.getSystem().displayMetrics.density)

// Distinct JVM names: both would otherwise compile to getDp(int), as getDp(Int) does.
@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

val Int.dp: Int
    @JvmName("intDp") get() = getDp(this)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** GONE when hidden is true, VISIBLE otherwise. */
fun View.hidden(hidden: Boolean) {
    visibility = if (hidden) View.GONE else View.VISIBLE
}

fun View.isShow(): Boolean = visibility == View.VISIBLE

fun View.isHide(): Boolean = visibility != View.VISIBLE

/**
 * Shows the digits of a number typed into [editText] in groups of three joined by "-" (typing
 * "1234567" shows "123-456-7"); the text is set only when it does not read so already.
 */
fun setTextWithDividerIfNeeded(editText: android.widget.EditText, text: CharSequence?) {
    val digits = text?.filter { it.isDigit() }?.toString() ?: return
    val grouped = digits.chunked(3).joinToString("-")
    if (grouped != text.toString()) {
        editText.setText(grouped)
        editText.setSelection(grouped.length)
    }
}
