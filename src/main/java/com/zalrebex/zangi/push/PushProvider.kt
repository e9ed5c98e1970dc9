/*
 * Contract for a push backend: fetch a token, report its type, toggle auto-init.
 */
package com.zalrebex.zangi.push

interface PushProvider {
    fun requestToken(getTokenResult: (String) -> Unit)
    fun getType(): PushType
    fun setAutoInitEnabled(enabled: Boolean)
}
