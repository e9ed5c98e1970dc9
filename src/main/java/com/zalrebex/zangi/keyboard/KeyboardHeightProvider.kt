package com.zalrebex.zangi.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the root view's visible area and reports how much of it the soft keyboard covers: the
 * part of the screen below the visible frame.
 */
class KeyboardHeightProvider(private val activity: Activity?, private val root: View) : ViewTreeObserver.OnGlobalLayoutListener {
    private var listener: KeyboardHeightListener? = null
    private var lastHeight = -1

    fun setListener(listener: KeyboardHeightListener?) {
        this.listener = listener
    }

    fun start() {
        root.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun close() {
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        listener = null
    }

    override fun onGlobalLayout() {
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        val screenHeight = root.rootView.height
        val height = if (screenHeight > 0) screenHeight - frame.bottom else 0
        if (height != lastHeight) {
            lastHeight = height
            val orientation = activity?.resources?.configuration?.orientation ?: 0
            listener?.onKeyboardHeightChanged(height, orientation)
        }
    }
}
