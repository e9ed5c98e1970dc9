/*
 * Starts audio recording on the view reached through the touch-down listener.
 */
package com.zalrebex.project.screens.sms

internal class StartRecordingRunnable(private val listener: RecordTouchDownListener) : Runnable {
    override fun run() {
        listener.view.startRecording()
    }
}
