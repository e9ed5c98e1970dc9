/*
 * Builds the first sign-in page in code: three buttons stacked and centred, each handing its tap
 * to the SignInActions it was given (phone, e-mail or Google sign-in). The view keeps no state of
 * its own; what each choice leads to is up to the actions object.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import com.upcosystems.upco.R

/** The first sign-in page: sign in by phone number, by e-mail, or with Google. */
class SignInScreenView(context: Context, actions: SignInActions) : LinearLayout(context) {
    val phoneButton = Button(context)
    val emailButton = Button(context)
    val googleButton = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        phoneButton.setText(R.string.continue_txt)
        phoneButton.setOnClickListener { actions.showPhoneScreen() }
        emailButton.setText(R.string.alert_email_title)
        emailButton.setOnClickListener { actions.showEmailScreen() }
        // Set as literal text, not a string resource, so this label is the same in every language.
        googleButton.text = "Google"
        googleButton.setOnClickListener { actions.startGoogleSignIn() }
        addView(phoneButton)
        addView(emailButton)
        addView(googleButton)
    }
}
