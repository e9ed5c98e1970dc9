/*
 * Callback through which a registration attempt reports either success or failure.
 */
package com.zalrebex.zangi.screens.register

interface RegistrationCallback {

    fun onRegistrationSuccess()

    fun onRegistrationFailure()
}
