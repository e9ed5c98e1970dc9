/*
 * Keeps the image, video, voice and file sizes of each conversation in conversation_size, keyed by
 * size_jid. Rows are read by jid, and an insert checks for an existing row only when asked to
 * replace. Errors are logged, not thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.info.ConversationSize

/** Data access for the conversation_size table, one row per conversation jid. */
class ConversationSizeDao(private val context: Context) {

    private val tag: String = ConversationSizeDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    private fun toContentValues(size: ConversationSize): ContentValues {
        val cv = ContentValues()
        cv.put("size_jid", size.conversationJid)
        cv.put("size_image", size.imageSize)
        cv.put("size_video", size.videoSize)
        cv.put("size_voice", size.voiceSize)
        cv.put("size_file", size.fileSize)
        return cv
    }

    fun getConversationSize(jid: String?): ConversationSize? =
        if (jid == null) null else db().readFirst(tag, "conversation_size", "size_jid = ?", arrayOf(jid)) { ConversationSize(it) }

    /** With replace, the row of the same jid is overwritten instead of added to. */
    fun insertConversationSize(size: ConversationSize?, replace: Boolean) {
        if (size == null) return
        // Without replace no check is made, so a second row for the jid can be added;
        // getConversationSize then returns whichever row the query yields first.
        if (replace && getConversationSize(size.conversationJid) != null) {
            updateConversationSize(size)
            return
        }
        logErrors(tag) { db().insert("conversation_size", null, toContentValues(size)) }
    }

    fun updateConversationSize(size: ConversationSize) {
        // A size without a jid is ignored; with a jid, every row of that jid is rewritten.
        val jid = size.conversationJid ?: return
        logErrors(tag) { db().update("conversation_size", toContentValues(size), "size_jid = ?", arrayOf(jid)) }
    }

    fun deleteConversationSize(size: ConversationSize?) {
        // A null size or jid deletes nothing.
        val jid = size?.conversationJid ?: return
        logErrors(tag) { db().delete("conversation_size", "size_jid = ?", arrayOf(jid)) }
    }

    fun deleteAllSizes() {
        logErrors(tag) { db().delete("conversation_size", null, null) }
    }
}
