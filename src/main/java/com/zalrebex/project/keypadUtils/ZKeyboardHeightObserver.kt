package com.zalrebex.project.keypadUtils

/** Told the soft keyboard's height (0 when it is hidden) and the screen orientation. */
interface ZKeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
