/*
 * Keeps at most one key row per jid by deleting before inserting. getSecurityKey rebuilds the key
 * from both columns of the first matching row.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.endtoend.SecurityKey

/** Data access for the security_keys table: one end-to-end key per user jid. */
class SecurityKeyDAO(private val context: Context) {

    private val tag: String = SecurityKeyDAO::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    fun getSecurityKey(jid: String?): SecurityKey? =
        if (jid == null) null
        else db().readFirst(tag, "security_keys", "key_jid = ?", arrayOf(jid)) {
            SecurityKey(DatabaseHelper.string(it, "key_jid"), DatabaseHelper.string(it, "key_value"))
        }

    /** Stores the key, replacing the user's previous one. */
    fun setSecurityKey(key: SecurityKey?) {
        if (key?.jid == null) return
        // Deleting first keeps the jid from gaining a second row; the two steps are separate
        // calls, so if the insert fails the jid is left with no key.
        deleteSecurityKey(key.jid)
        val cv = ContentValues()
        cv.put("key_jid", key.jid)
        cv.put("key_value", key.key)
        logErrors(tag) { db().insert("security_keys", null, cv) }
    }

    fun deleteSecurityKey(jid: String?) {
        if (jid == null) return
        // Removes every row of the jid.
        logErrors(tag) { db().delete("security_keys", "key_jid = ?", arrayOf(jid)) }
    }
}
