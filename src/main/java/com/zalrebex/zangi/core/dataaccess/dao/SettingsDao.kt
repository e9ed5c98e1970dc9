/*
 * Maps string keys to string values; insert and update are separate calls, and the caller picks
 * which one applies.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context

/** Data access for the settings table: string values by key. */
class SettingsDao(private val context: Context) {

    private val tag: String = SettingsDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    fun getSetting(key: String?): String? =
        if (key == null) null
        else db().readFirst(tag, "settings", "setting_key = ?", arrayOf(key)) { DatabaseHelper.string(it, "setting_value") }

    /**
     * Checks neither for a null key nor for an existing row with this key; getSetting reads only
     * the first row that matches.
     */
    fun insertSetting(key: String?, value: String?) {
        val cv = ContentValues()
        cv.put("setting_key", key)
        cv.put("setting_value", value)
        logErrors(tag) { db().insert("settings", null, cv) }
    }

    fun updateSetting(key: String?, value: String?) {
        if (key == null) return
        val cv = ContentValues()
        cv.put("setting_value", value)
        // Changes only the value of rows already stored under the key; when none match, nothing is
        // written.
        logErrors(tag) { db().update("settings", cv, "setting_key = ?", arrayOf(key)) }
    }

    fun deleteSetting(key: String?) {
        if (key == null) return
        logErrors(tag) { db().delete("settings", "setting_key = ?", arrayOf(key)) }
    }
}
