/*
 * Hides the soft keyboard of the toolbar search field, as scheduled by DatePickerShowListener.
 */
package com.zalrebex.project.screens.sms

internal class HideSearchKeyboardRunnable(private val listener: DatePickerShowListener) : Runnable {
    override fun run() {
        listener.view.hideSoftInput(listener.view.toolbarSearchView?.searchEditText)
    }
}
