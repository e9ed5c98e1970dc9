package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context

/** Data access for the emoji_search table: emoji codes by the search words that find them. */
class EmojiUsDao(private val context: Context) {

    private val tag: String = EmojiUsDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    /** Codes whose search word starts with searchKey. */
    fun getSearchCodes(searchKey: String?): List<String> =
        db().readList(tag, "emoji_search", "emoji_key LIKE ?", arrayOf((searchKey ?: "") + "%")) {
            DatabaseHelper.string(it, "emoji_code") ?: ""
        }.distinct()

    fun addSearchCode(code: String?, key: String?) {
        val cv = ContentValues()
        cv.put("emoji_code", code)
        cv.put("emoji_key", key)
        logErrors(tag) { db().insert("emoji_search", null, cv) }
    }
}
