package com.zalrebex.zangi.core.services.impl

class ResponseWaiter {
    private var response: String? = null
    /**
     * awaitResponse returns after at most 20 s even if no response arrives.
     */
    private val timeoutMillis = 20000L

    fun getResponse(): String? = response

    fun setResponse(value: String?) {
        response = value
    }

    fun notifyWaiters() {
        synchronized(this) {
            (this as Object).notifyAll()
        }
    }

    @Throws(InterruptedException::class)
    fun awaitResponse() {
        // A notify sent before this wait begins is not kept. Callers check getResponse()
        // afterwards, which is null on timeout.
        synchronized(this) {
            (this as Object).wait(timeoutMillis)
        }
    }
}
