/*
 * No-op base for push providers; subclasses override token and auto-init calls.
 */
package com.zalrebex.zangi.push

abstract class BasePushKit : PushProvider {
    private val kitName = "BaseKit"

    override fun requestToken(getTokenResult: (String) -> Unit) {
    }

    override fun setAutoInitEnabled(enabled: Boolean) {
    }
}
