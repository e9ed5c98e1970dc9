package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.core.services.impl.ConfigurationService

/** Settings kept as text in the settings store; booleans are "true"/"false". */
object PreferenceUtils {

    @JvmStatic
    fun put(key: String, value: String?) {
        ConfigurationService.getInstance().putString(key, value, true)
    }

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean): Boolean {
        val value = ConfigurationService.getInstance().getString(key, null) ?: return defValue
        return value.toBoolean()
    }
}
