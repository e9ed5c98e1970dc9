/*
 * When the date picker dialog shows, hides the bottom search view, then hides the search keyboard
 * 300 ms later through the main handler.
 */
package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import com.zalrebex.zangi.MainApplication

internal class DatePickerShowListener(val view: ConversationView) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        view.bottomSheet?.hideBottomSearchView()
        MainApplication.mainHandler.postDelayed(HideSearchKeyboardRunnable(this), 300)
    }
}
