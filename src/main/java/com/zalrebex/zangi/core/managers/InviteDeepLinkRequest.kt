package com.zalrebex.zangi.core.managers

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.core.services.impl.HttpApi
import com.zalrebex.zangi.core.utils.ThreadUtils

/** Asks the server for the user's invite link (GET_DEEP_LINK {username} -> link). */
class InviteDeepLinkRequest(private val username: String) {

    /** Calls back on a background thread with (link or null, error message or null, null). */
    fun sendRequestAsync(callback: (Any?, String?, Any?) -> Unit) {
        ThreadUtils.runInBackground {
            val result = HttpApi.callSignedIn<String>(UrlConfigType.GET_DEEP_LINK, String::class.java, "user", username)
            callback(result.body, if (result.body == null) result.message ?: "FAILED" else null, null)
        }
    }
}
