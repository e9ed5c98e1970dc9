/*
 * Runs a callback at once and then every interval milliseconds on a java.util.Timer thread; cancel
 * the returned Timer to stop it.
 */
package com.zalrebex.project.core.ZFramework

import java.util.Timer
import java.util.TimerTask

class ZTimer {
    companion object {
        fun scheduledTimer(task: () -> Void?, interval: Long): Timer {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    task()
                }
            }, 0L, interval)
            return timer
        }
    }
}
