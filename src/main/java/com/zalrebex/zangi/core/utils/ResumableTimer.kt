package com.zalrebex.zangi.core.utils

import java.util.Timer
import java.util.TimerTask

/**
 * Calling resume or suspend again while already in that state does nothing.
 */
class ResumableTimer(private val periodMs: Long) {

    private var timer: Timer? = null
    private var state: TimerState = TimerState.suspended
    var onTick: (() -> Unit)? = null

    fun resume() {
        if (state == TimerState.resumed) return
        state = TimerState.resumed
        getOrCreateTimer()
    }

    fun suspend() {
        if (state == TimerState.suspended) return
        state = TimerState.suspended
        getOrCreateTimer().cancel()
        timer = null
    }

    /**
     * The Timer is made on demand and reset to null on suspend. It calls onTick at once, then every periodMs
     * on the Timer's own thread.
     */
    private fun getOrCreateTimer(): Timer {
        if (timer == null) {
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        onTick?.invoke()
                    }
                }, 0, periodMs)
            }
        }
        return timer!!
    }
}

private enum class TimerState(value: Int) {
    suspended(0), resumed(1)
}
