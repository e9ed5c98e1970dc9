/*
 * Asks ZangiImageEditActivity's keyboard height provider, when set, to refresh.
 */
package com.zalrebex.zangi.screens.sms.gallery

internal object KeyboardHeightRefresher : Runnable {
    override fun run() {
        val provider = ZangiImageEditActivity.keyboardHeightProvider
        provider?.refresh()
    }
}
