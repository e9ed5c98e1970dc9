/*
 * Reads and writes t_group rows, found either by uid or by the row id that ZangiGroup keeps in
 * filedId, and ZangiGroup builds itself from a cursor row. insertGroup sets filedId from the new
 * row. The boolean results tell whether a row was written, and database errors are logged rather
 * than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.ZangiGroup

/** Data access for the t_group table; a group's uid is its conversation jid. */
class GroupDao(private val context: Context) {

    private val tag: String = GroupDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    private fun first(where: String, args: Array<String>): ZangiGroup? =
        db().readFirst(tag, "t_group", where, args) { ZangiGroup(it) }

    /**
     * The row id is left out, so inserts get a new one and updates never change it.
     */
    private fun toContentValues(group: ZangiGroup): ContentValues {
        val cv = ContentValues()
        cv.put("g_group_uid", group.filedUid)
        cv.put("g_group_name", group.filedName)
        cv.put("g_group_state", group.state)
        return cv
    }

    fun getGroupByJid(jid: String?): ZangiGroup? = if (jid == null) null else first("g_group_uid = ?", arrayOf(jid))

    fun getGroup(jid: String?): ZangiGroup? = getGroupByJid(jid)

    fun getGroupById(id: Long?): ZangiGroup? = if (id == null) null else first("g_group_id = ?", arrayOf(id.toString()))

    /** Inserts the group and gives it its row id. */
    fun insertGroup(group: ZangiGroup?): Boolean {
        if (group == null) return false
        // insert returns -1 on failure, and -1 also stays when logErrors catches an exception, so
        // both cases return false and leave filedId unchanged.
        var id = -1L
        logErrors(tag) { id = db().insert("t_group", null, toContentValues(group)) }
        if (id == -1L) return false
        group.filedId = id
        return true
    }

    fun updateGroup(group: ZangiGroup): Boolean {
        // A group without a row id returns false without touching the database.
        val id = group.filedId ?: return false
        var rows = 0
        logErrors(tag) { rows = db().update("t_group", toContentValues(group), "g_group_id = ?", arrayOf(id.toString())) }
        return rows > 0
    }

    fun removeGroup(group: ZangiGroup?): Boolean {
        val id = group?.filedId ?: return false
        var rows = 0
        logErrors(tag) { rows = db().delete("t_group", "g_group_id = ?", arrayOf(id.toString())) }
        // The result is false when no row had this id, or when the delete failed.
        return rows > 0
    }

    fun deleteGroup(jid: String?) {
        if (jid == null) return
        logErrors(tag) { db().delete("t_group", "g_group_uid = ?", arrayOf(jid)) }
    }

    fun deleteGroupById(id: Long?) {
        if (id == null) return
        logErrors(tag) { db().delete("t_group", "g_group_id = ?", arrayOf(id.toString())) }
    }

    /** Deletes the groups no conversation refers to any more. */
    fun clearGroups() {
        logErrors(tag) {
            // IS NOT NULL is needed because NOT IN against a list that holds a NULL is never true
            // in SQL. Without it, a single conversation without a group would keep every group.
            db().delete("t_group", "g_group_id NOT IN (SELECT c_group_id FROM t_conversation WHERE c_group_id IS NOT NULL)", null)
        }
    }

    fun deleteAllGroups() {
        logErrors(tag) { db().delete("t_group", null, null) }
    }
}
