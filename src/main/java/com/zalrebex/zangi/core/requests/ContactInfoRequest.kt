package com.zalrebex.zangi.core.requests

import com.google.gson.reflect.TypeToken
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.core.services.impl.HttpApi
import com.zalrebex.zangi.core.utils.ThreadUtils

/**
 * Asks the server which of the given numbers and e-mails belong to users (CHECK_USER). The answer
 * is one map per number, then per e-mail: username, fullNumber, email, isZangi, profileInfo.
 */
class ContactInfoRequest(private val numbers: List<String>, private val emails: List<String>) {

    /** Calls back on a background thread with (list of maps or null, error message or null, null). */
    fun sendRequestAsync(callback: (Any?, String?, Any?) -> Unit) {
        ThreadUtils.runInBackground {
            val type = TypeToken.getParameterized(List::class.java, HashMap::class.java).type
            val result = HttpApi.callSignedIn<List<HashMap<String, Any?>>>(UrlConfigType.CHECK_USER, type, "numbers", numbers, "emails", emails)
            callback(result.body, if (result.body == null) result.message ?: "FAILED" else null, null)
        }
    }
}
