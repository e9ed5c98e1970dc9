/*
 * Runnable that gives input focus to one edit text when it is run or posted.
 */
package com.zalrebex.project.bottomPanel

import com.zalrebex.project.screens.widget.PasteEditText

internal class RequestFocusRunnable(private val editText: PasteEditText) : Runnable {

    override fun run() {
        editText.requestFocus()
    }
}
