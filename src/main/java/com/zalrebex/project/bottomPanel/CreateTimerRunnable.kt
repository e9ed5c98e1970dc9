/*
 * Builds the 500 ms one-shot timer that the text watcher restarts on each gif search edit. When it
 * finishes, it pushes the latest search text to an existing gif layout and refreshes it.
 */
package com.zalrebex.project.bottomPanel

import android.os.CountDownTimer

internal class CreateTimerRunnable(private val sheet: BottomSheet) : Runnable {

    override fun run() {
        // run only creates and stores the timer; it is started elsewhere by calling cancel then
        // start.
        sheet.mTimer = object : CountDownTimer(500, 500) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // Reads the backing field rather than the getter, so nothing happens unless the
                // gif layout already exists.
                if (sheet._gifsLinearLayout != null) {
                    sheet.gifsLinearLayout.setSearchedText(sheet.messageInputTextForGifs)
                    sheet.gifsLinearLayout.update()
                }
            }
        }
    }
}
