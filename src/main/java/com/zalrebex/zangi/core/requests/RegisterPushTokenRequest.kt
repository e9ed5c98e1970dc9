package com.zalrebex.zangi.core.requests

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.core.services.impl.HttpApi
import com.zalrebex.zangi.core.utils.ThreadUtils

/** Registers the device's push token with the server (REGISTER_PUSH_NOTIFICATION). */
class RegisterPushTokenRequest(private val token: String, private val version: String, private val isHuawei: Boolean) {

    /** Calls back on a background thread with (true or null, the failure or null, null). */
    fun sendRequestAsync(callback: (Any?, Exception?, Any?) -> Unit) {
        ThreadUtils.runInBackground {
            try {
                val result = HttpApi.callSignedIn<Boolean>(UrlConfigType.REGISTER_PUSH_NOTIFICATION, Boolean::class.javaObjectType,
                        "token", token, "version", version, "huawei", isHuawei)
                callback(if (result.isOk) result.body else null, if (result.isOk) null else Exception(result.message), null)
            } catch (e: Exception) {
                callback(null, e, null)
            }
        }
    }
}
