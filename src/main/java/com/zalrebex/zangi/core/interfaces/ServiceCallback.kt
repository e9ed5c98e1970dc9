package com.zalrebex.zangi.core.interfaces

import com.zalrebex.zangi.core.model.http.ServiceResult

/** Told on the main thread how a server request ended: onResult with the answer, then onFinish. */
interface ServiceCallback<T> {
    fun onResult(result: ServiceResult<T>?): Any?

    fun onFinish(): Any? = null

    fun onError(): Any? = null
}
