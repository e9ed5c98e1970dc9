/*
 * Passes each incoming message's JSON to the ContactService waiter stored under its type, removing
 * it so each waiter is answered once; unmatched messages are only logged.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.wrapper.MessageListener

class MessageReceiver : MessageListener {

    override fun onMessage(typ: String, json: String) {
        Logger.log("BC -> 1", "json = $json")
        val waiter = ContactService.responseWaiters.remove(typ)
        if (waiter != null) {
            Logger.log("BC -> 2", "json = $json")
            waiter.setResponse(json)
            waiter.notifyWaiters()
        }
    }
}
