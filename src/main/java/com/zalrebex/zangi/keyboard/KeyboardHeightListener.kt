package com.zalrebex.zangi.keyboard

/** Told the soft keyboard's height (0 when hidden) and the screen orientation. */
interface KeyboardHeightListener {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
