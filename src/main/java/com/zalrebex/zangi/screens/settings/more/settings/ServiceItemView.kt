/*
 * Lays out one service in a padded column: its description text above the leave button. The text
 * and the click handling are set by the code that uses the view.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.zangi.utils.ScreenUtils

/** One service: its description and the button to leave it. */
class ServiceItemView(context: Context) : LinearLayout(context) {
    val serviceDesctiption = TextView(context)
    val leaveService = Button(context)

    init {
        orientation = VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        setPadding(pad, pad, pad, pad)
        addView(serviceDesctiption)
        leaveService.setText(R.string.leave_service_dialog_tiltle)
        addView(leaveService)
    }
}
