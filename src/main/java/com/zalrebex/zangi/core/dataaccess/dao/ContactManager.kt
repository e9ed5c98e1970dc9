/*
 * Reads and writes group_members rows through the shared DatabaseHelper handle. Each row ties a
 * member jid, email and type to a group's row id, and ChatMember builds a member from a cursor
 * row. Database errors are logged rather than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.ChatMember

/** Data access for the group_members table: the members of each group, by group row id. */
class ContactManager(private val context: Context) {

    private val tag: String = ContactManager::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    /** A member row of the given jid (in any group). */
    fun getGroupMember(jid: String?): ChatMember? =
        if (jid == null) null else db().readFirst(tag, "group_members", "gm_member_jid = ?", arrayOf(jid)) { ChatMember(it) }

    fun getGroupMembersById(groupId: Long): List<ChatMember> =
        db().readList(tag, "group_members", "gm_group_id = ?", arrayOf(groupId.toString())) { ChatMember(it) }

    /**
     * There is no duplicate check, so inserting the same member twice gives two rows.
     */
    fun insertGroupMember(member: ChatMember?) {
        if (member == null) return
        val cv = ContentValues()
        cv.put("gm_group_id", member.groupId)
        cv.put("gm_member_jid", member.memberJid)
        cv.put("gm_member_email", member.memberEmail)
        cv.put("gm_member_type", member.memberType)
        logErrors(tag) { db().insert("group_members", null, cv) }
    }

    fun deleteGroupMembers(groupId: Long?) {
        if (groupId == null) return
        // Removes every member row of the group in one delete.
        logErrors(tag) { db().delete("group_members", "gm_group_id = ?", arrayOf(groupId.toString())) }
    }
}
