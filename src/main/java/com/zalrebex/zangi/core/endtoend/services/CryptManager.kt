package com.zalrebex.zangi.core.endtoend.services

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.UserInfoHelper

/**
 * End-to-end keys of this user. The server replacement has no key operation, so publishing the
 * keys at login has nothing to send to.
 */
object CryptManager {
    @Volatile
    private var storagePermission: Boolean? = null

    fun addKeysToServer() {
    }

    /** Drops this user's stored key, after the server refused the login. */
    fun deleteMyKeys() {
        ZangiEngine.getInstance().messageStorage.deleteSecurityKey(UserInfoHelper.getUsername())
    }

    /** Makes the storage permission be checked again on next use. */
    fun ressetIsStoragePermission() {
        storagePermission = null
    }
}
