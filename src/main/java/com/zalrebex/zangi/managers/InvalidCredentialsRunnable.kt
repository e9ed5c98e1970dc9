/*
 * SignalingEventManager posts this to the main handler after a non-first-login registration
 * failure has reset storage. It shows a long invalid number-or-password toast and returns the user
 * to the user id entry step.
 */
package com.zalrebex.zangi.managers

import android.widget.Toast
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.upcosystems.upco.R

internal object InvalidCredentialsRunnable : Runnable {
    override fun run() {
        Toast.makeText(MainApplication.getMainContext(), R.string.number_or_password_invalid, Toast.LENGTH_LONG).show()
        Engine.getInstance().screenService.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
    }
}
