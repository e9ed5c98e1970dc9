/*
 * Turns each global layout pass of the view's tree into a keyboard height: the root view's height
 * minus the bottom of the visible window frame, never below 0. start registers the listener only
 * once. close drops the observer and unregisters. Only heights that differ from the last report
 * reach the observer.
 */
package com.zalrebex.project.keypadUtils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Measures the soft keyboard: the part of the root view's height that the visible window frame no
 * longer covers. Reports each change to the observer while started.
 */
class ZKeyboardHeightProvider(private val activity: Activity?, private val view: View?) : ViewTreeObserver.OnGlobalLayoutListener {

    private var observer: ZKeyboardHeightObserver? = null
    private var lastHeight = -1
    private var started = false

    fun setKeyboardHeightObserver(observer: ZKeyboardHeightObserver?) {
        this.observer = observer
    }

    fun start() {
        if (started || view == null) return
        started = true
        view.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun close() {
        observer = null
        if (!started || view == null) return
        started = false
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val root = view?.rootView ?: return
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        // For example, a 2000-pixel root with the frame ending at 1200 gives 800. Because
        // lastHeight starts at -1, the first pass always reports.
        val height = (root.height - frame.bottom).coerceAtLeast(0)
        if (height != lastHeight) {
            lastHeight = height
            val orientation = activity?.resources?.configuration?.orientation ?: 0
            observer?.onKeyboardHeightChanged(height, orientation)
        }
    }
}
