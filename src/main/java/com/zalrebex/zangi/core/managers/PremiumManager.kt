package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.services.impl.ConfigurationService

/** Whether the account is premium, as the server last said at login; kept in the settings store. */
object PremiumManager {
    private const val KEY = "IS_PREMIUM"

    fun setPremium(premium: Boolean) {
        ConfigurationService.getInstance().putBoolean(KEY, premium, true)
    }

    fun isPremium(): Boolean = ConfigurationService.getInstance().getBoolean(KEY, false)
}
