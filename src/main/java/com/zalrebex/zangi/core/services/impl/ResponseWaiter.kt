package com.zalrebex.zangi.core.services.impl

class ResponseWaiter {
    @Volatile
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
        // A response set before this wait begins returns at once. Callers check getResponse()
        // afterwards, which is null on timeout.
        synchronized(this) {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (response == null) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                (this as Object).wait(remaining)
            }
        }
    }
}
