/*
 * Builds a centred page with one button. A tap calls openRegistration on the delegate set through
 * setDelegate, and does nothing while none is set.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import com.upcosystems.upco.R

/** The page that offers to verify the user's phone number; its button starts registration. */
class ScreenVerifayPhoneNumberFr(context: Context) : LinearLayout(context) {

    interface VerifyPhoneDelegate {
        fun openRegistration()
    }

    /**
     * Nullable and replaceable; setting it to null stops the button from calling out.
     */
    private var delegate: VerifyPhoneDelegate? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val button = Button(context)
        button.setText(R.string.continue_txt)
        button.setOnClickListener { delegate?.openRegistration() }
        addView(button)
    }

    fun setDelegate(delegate: VerifyPhoneDelegate?) {
        this.delegate = delegate
    }
}
