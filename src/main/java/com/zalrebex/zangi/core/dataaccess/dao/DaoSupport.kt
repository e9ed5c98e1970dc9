package com.zalrebex.zangi.core.dataaccess.dao

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.core.utils.Logger

/**
 * Reads the rows of a query through `read`. As in the other DAOs, a database error is logged and
 * gives what was read so far.
 */
internal fun <T> SQLiteDatabase.readList(
    tag: String, table: String, where: String?, args: Array<String>?,
    orderBy: String? = null, limit: String? = null, read: (Cursor) -> T
): MutableList<T> {
    val list = ArrayList<T>()
    try {
        query(table, null, where, args, null, null, orderBy, limit).use { cursor ->
            while (cursor.moveToNext()) {
                list.add(read(cursor))
            }
        }
    } catch (e: Exception) {
        Logger.error(tag, e.message)
    }
    return list
}

internal fun <T> SQLiteDatabase.readFirst(
    tag: String, table: String, where: String?, args: Array<String>?,
    orderBy: String? = null, read: (Cursor) -> T
): T? = readList(tag, table, where, args, orderBy, "1", read).firstOrNull()

internal fun SQLiteDatabase.count(tag: String, table: String, where: String?, args: Array<String>?): Int {
    try {
        rawQuery("SELECT COUNT(*) FROM $table" + (if (where != null) " WHERE $where" else ""), args).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    } catch (e: Exception) {
        Logger.error(tag, e.message)
        return 0
    }
}

/** Runs a write, logging a database error instead of throwing it. */
internal inline fun logErrors(tag: String, write: () -> Unit) {
    try {
        write()
    } catch (e: Exception) {
        Logger.error(tag, e.message)
    }
}
