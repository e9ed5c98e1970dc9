/*
 * notifyLoginFailed posts this after the engine has unregistered. It shows a short login-failed
 * toast, logs under SignalingEventManager's tag and returns the user to the user id step of
 * registration.
 */
package com.zalrebex.zangi.managers

import android.widget.Toast
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.upcosystems.upco.R

internal object LoginFailedRunnable : Runnable {
    override fun run() {
        Toast.makeText(MainApplication.getMainContext(), R.string.login_failed, Toast.LENGTH_SHORT).show()
        Logger.error(SignalingEventManager.logTag, "Login failed!!!!!")
        Engine.getInstance().screenService.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
    }
}
