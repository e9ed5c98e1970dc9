package com.zalrebex.zangi.core.managers

/**
 * Hands the engine the app's HTTP request service after login. The engine stand-in makes no
 * requests through the app, so this only records that the login has happened.
 */
object RequestServiceNativeController {
    @Volatile
    var isRegistered = false
        private set

    fun register() {
        isRegistered = true
    }
}
