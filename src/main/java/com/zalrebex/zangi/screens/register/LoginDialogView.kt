package com.zalrebex.zangi.screens.register

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.upcosystems.upco.R

/** The body of the sign-in notice dialogs: a message and an OK button. */
class LoginDialogView(context: Context) : LinearLayout(context) {
    val infoMessage = TextView(context)
    val okButton = Button(context)

    init {
        orientation = VERTICAL
        val pad = (20 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(infoMessage)
        okButton.setText(R.string.ok)
        addView(okButton)
    }
}
