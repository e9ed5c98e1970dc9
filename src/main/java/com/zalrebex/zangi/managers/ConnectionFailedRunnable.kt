/*
 * Main-thread task posted on a first-login registration failure; it calls notifyLoginFailed.
 */
package com.zalrebex.zangi.managers

internal object ConnectionFailedRunnable : Runnable {
    override fun run() {
        SignalingEventManager.notifyLoginFailed()
    }
}
