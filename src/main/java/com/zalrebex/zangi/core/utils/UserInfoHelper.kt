/*
 * Reads the current user's name, email, language and profile from the engine's key store and
 * profile manager.
 */
package com.zalrebex.zangi.core.utils

import android.content.res.Resources
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile

object UserInfoHelper {
    /**
     * Looked up by the stored username on every read; null when the manager has no profile for it.
     */
    val profile: Profile?
        get() = ZangiEngine.getInstance().profileManager.getProfile(getUsername())

    fun getUserEmail(): String = ZangiEngine.getInstance().key.getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "")

    fun getUsername() = ZangiEngine.getInstance().key.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

    /**
     * The first call stores the system locale's language; later calls return that stored value
     * even if the device language changes.
     */
    fun getDeviceLanguage(): String {
        var language = ZangiEngine.getInstance().key.getString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", "")
        // Both null and empty count as unset here.
        if (TextUtils.isEmpty(language)) {
            language = Resources.getSystem().configuration.locale.language
            ZangiEngine.getInstance().key.putString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", language, true)
        }
        return language
    }

    fun hasUserEmail(): Boolean = getUserEmail().isNotEmpty()

    /**
     * False when there is no profile or its first name is null or empty.
     */
    fun hasFirstName(): Boolean {
        var hasFirstName = false
        val userProfile: Profile? = profile
        if (userProfile != null) {
            hasFirstName = !TextUtils.isEmpty(userProfile.getFirstName())
        }
        return hasFirstName
    }
}
