package com.zalrebex.zangi.managers

import com.zalrebex.zangi.core.services.impl.ConfigurationService

/**
 * Whether the stored identity has not logged in yet (a refusal then means a wrong sign-in, not
 * credentials that stopped working) and whether an identity is stored at all.
 */
object FirstLoginState {
    private const val KEY = "FIRST_LOGIN.com.beint.zangi.core.c.b"

    @JvmStatic
    fun isFirstLogin(): Boolean = ConfigurationService.getInstance().getBoolean(KEY, true)

    @JvmStatic
    fun setFirstLogin(first: Boolean) {
        ConfigurationService.getInstance().putBoolean(KEY, first, true)
    }

    @JvmStatic
    fun isRegistered(): Boolean =
        ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "").isNotEmpty()
}
