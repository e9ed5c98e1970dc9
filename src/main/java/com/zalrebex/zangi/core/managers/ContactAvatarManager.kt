package com.zalrebex.zangi.core.managers

/**
 * Avatars of address-book contacts. The server keeps avatars of users by number only (PROFILE_GET),
 * none by address-book identifier, so there is nothing to download for an identifier.
 */
object ContactAvatarManager {

    @JvmStatic
    fun downloadContactAvatar(identifire: String, completion: (Boolean) -> Unit) {
        completion(false)
    }
}
