/*
 * Reads and writes mute settings, matching a jid to a stored item by prefix; insertMute and
 * updateMute report success as a Boolean.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.Context
import com.zalrebex.zangi.core.mute.MuteSetting

/**
 * Data access for the mute_items table. As in ConversationDao's join, an item applies to every jid
 * that begins with its mute_item_strid.
 */
class MuteDao(private val context: Context) {

    private val tag: String = MuteDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    fun getMute(jid: String?): MuteSetting? =
        if (jid == null) null
        else db().readFirst(tag, "mute_items", "? LIKE mute_item_strid || '%'", arrayOf(jid)) { MuteSetting(it) }

    val allMutes: List<MuteSetting>
        get() = db().readList(tag, "mute_items", null, null) { MuteSetting(it) }

    fun insertMute(setting: MuteSetting?): Boolean {
        if (setting == null) return false
        // Starts at -1 so the result is false when the block does not assign a row id.
        var id = -1L
        logErrors(tag) { id = db().insert("mute_items", null, MuteSetting.toContentValues(setting)) }
        return id != -1L
    }

    fun updateMute(setting: MuteSetting?): Boolean {
        if (setting?.itemStrId == null) return false
        var rows = 0
        logErrors(tag) {
            // Unlike getMute, this matches the strid exactly, not as a prefix.
            rows = db().update("mute_items", MuteSetting.toContentValues(setting), "mute_item_strid = ?", arrayOf(setting.itemStrId))
        }
        return rows > 0
    }
}
