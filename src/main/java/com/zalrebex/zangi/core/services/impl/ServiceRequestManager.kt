/*
 * Runs each service request on the application's main executor and posts its result to the main
 * handler. The four public functions only choose which ContactService call run executes. On the
 * handler, onResult receives the result first and onFinish follows, so onFinish always comes after
 * the result has been delivered.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ServiceCallback
import com.zalrebex.zangi.core.model.http.ServiceResult

/**
 * The services requests (joined list, lookup by token, join, leave) run off the main thread; the
 * callback hears the answer on the main thread.
 */
object ServiceRequestManager {

    private fun run(callback: ServiceCallback<Any>, request: () -> ServiceResult<Any>) {
        MainApplication.getMainExecutor().execute {
            val result = request()
            MainApplication.getMainHandler().post {
                // The result is handed over before onFinish, so code in onFinish can rely on
                // onResult having run.
                callback.onResult(result)
                callback.onFinish()
            }
        }
    }

    fun requestGetJoinedServiceList(callback: ServiceCallback<Any>) =
        run(callback) { ContactService.getInstance().getJoinedServices() }

    fun requestGetServicesByToken(token: String, callback: ServiceCallback<Any>) =
        run(callback) { ContactService.getInstance().getServiceByToken(token) }

    fun joinService(serviceId: String, callback: ServiceCallback<Any>) =
        run(callback) { ContactService.getInstance().joinService(serviceId) }

    fun leaveService(serviceId: String, serviceName: String, callback: ServiceCallback<Any>) =
        run(callback) { ContactService.getInstance().leaveService(serviceId) }
}
