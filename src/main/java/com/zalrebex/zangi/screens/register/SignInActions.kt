/*
 * Declares the actions a sign-in view can trigger on its host screen.
 */
package com.zalrebex.zangi.screens.register

interface SignInActions {
    fun showEmailScreen()
    fun showPhoneScreen()
    fun startGoogleSignIn()
}
