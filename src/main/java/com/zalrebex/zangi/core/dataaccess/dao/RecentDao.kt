/*
 * Reads the call history through list and first, which both sort by recent_time and then
 * recent_id, newest first, so first gives the latest match and equal times fall back to the larger
 * id. Writes of single columns share the update helper; insertRecent puts the new row id back on
 * the entry it was given.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentType

/** Data access for the recent table (the calls list); lists come newest first. */
class RecentDao(private val context: Context) {

    private val tag: String = RecentDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    private fun list(where: String?, args: Array<String>?): List<RecentEntry> =
        db().readList(tag, "recent", where, args, "recent_time DESC, recent_id DESC") { RecentEntry(it) }

    private fun first(where: String, args: Array<String>): RecentEntry? =
        db().readFirst(tag, "recent", where, args, "recent_time DESC, recent_id DESC") { RecentEntry(it) }

    private fun update(where: String, args: Array<String>, cv: ContentValues) {
        logErrors(tag) { db().update("recent", cv, where, args) }
    }

    val recentHistory: List<RecentEntry>
        get() = list(null, null)

    val recentMissedHistory: List<RecentEntry>
        get() = list("recent_status IN (?, ?)",
            arrayOf(RecentType.MISSED.toValue().toString(), RecentType.MISSED_GROUP_CALL.toValue().toString()))

    fun getRecentById(id: Long): RecentEntry? = first("recent_id = ?", arrayOf(id.toString()))

    fun getRecent(callId: String?): RecentEntry? = if (callId == null) null else first("recent_call_id = ?", arrayOf(callId))

    /**
     * Because of first's descending order this is the number's most recent call.
     */
    fun getLastRecentByNumber(number: String): RecentEntry? = first("recent_number = ?", arrayOf(number))

    /**
     * A null number gives false without a query.
     */
    fun hasRecent(number: String?): Boolean =
        number != null && db().count(tag, "recent", "recent_number = ?", arrayOf(number)) > 0

    fun insertRecent(recent: RecentEntry?): Boolean {
        if (recent == null) return false
        val cv = ContentValues()
        cv.put("recent_call_id", recent.callId)
        cv.put("recent_number", recent.remoteNumber)
        cv.put("recent_name", recent.displayName)
        cv.put("recent_time", recent.eventTime)
        cv.put("recent_duration", recent.duration)
        cv.put("recent_status", recent.status.toValue())
        cv.put("recent_info", recent.info)
        // Booleans are stored as 1 or 0.
        cv.put("recent_is_video", if (recent.isVideoCall) 1 else 0)
        cv.put("recent_is_group", if (recent.isGroup) 1 else 0)
        // Starts at -1 so a block that does not assign leaves the result false.
        var id = -1L
        logErrors(tag) { id = db().insert("recent", null, cv) }
        // Set even when the insert did not succeed, so the caller then sees -1 as the entry's id.
        recent.id = id
        return id != -1L
    }

    /** Sets the RecentType value of the recents of one call. */
    fun updateRecentStatus(status: Int, callId: String?) {
        if (callId == null) return
        // Every row with this call id is changed, not only the newest.
        update("recent_call_id = ?", arrayOf(callId), ContentValues().apply { put("recent_status", status) })
    }

    fun updateRecent(id: Long, name: String?) {
        // A null name is written as NULL, clearing the stored name.
        update("recent_id = ?", arrayOf(id.toString()), ContentValues().apply { put("recent_name", name) })
    }

    fun updateRecentInfo(id: Long?, info: String?) {
        // A null id returns without writing.
        if (id == null) return
        update("recent_id = ?", arrayOf(id.toString()), ContentValues().apply { put("recent_info", info) })
    }

    fun updateRecentTime(id: Long, time: Long) {
        update("recent_id = ?", arrayOf(id.toString()), ContentValues().apply { put("recent_time", time) })
    }

    fun deleteRecentsByNumber(number: String?) {
        if (number == null) return
        // Removes every call of the number, not just the latest.
        logErrors(tag) { db().delete("recent", "recent_number = ?", arrayOf(number)) }
    }

    fun deleteAllRecents() {
        logErrors(tag) { db().delete("recent", null, null) }
    }
}
