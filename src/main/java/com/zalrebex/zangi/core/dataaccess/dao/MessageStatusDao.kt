/*
 * Stores one status row per message id and member number, with the chat jid kept beside them so
 * deleteStatusesByJid can clear a whole conversation. toContentValues feeds both insertStatus and
 * updateStatus, so an update rewrites every column of the matched row, keys included. Reads return
 * null or an empty list on a null key without querying.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo

/** Data access for the message_status table: the status of a group message per member number. */
class MessageStatusDao(private val context: Context) {

    private val tag: String = MessageStatusDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    /**
     * The key columns written here carry the same msgId and number that updateStatus matches on,
     * so an update leaves the row's keys as they were.
     */
    private fun toContentValues(info: MessageStatusInfo): ContentValues {
        val cv = ContentValues()
        cv.put("status_msg_id", info.msgId)
        cv.put("status_jid", info.chat)
        cv.put("status_number", info.number)
        cv.put("status_value", info.msgStatus)
        cv.put("status_time", info.time)
        return cv
    }

    fun getStatusInfo(msgId: String?, number: String?): MessageStatusInfo? {
        if (msgId == null || number == null) return null
        // No order is given, so if several rows share the pair, which one comes first is up to the
        // database.
        return db().readFirst(tag, "message_status", "status_msg_id = ? AND status_number = ?", arrayOf(msgId, number)) {
            MessageStatusInfo(it)
        }
    }

    /**
     * The status int is bound as text, for example 3 as "3"; rows come oldest first by
     * status_time.
     */
    fun getMsgStatusByMsgIdAndStatus(msgId: String?, status: Int): List<MessageStatusInfo> {
        if (msgId == null) return emptyList()
        return db().readList(tag, "message_status", "status_msg_id = ? AND status_value = ?", arrayOf(msgId, status.toString()),
            "status_time ASC") { MessageStatusInfo(it) }
    }

    fun insertStatus(info: MessageStatusInfo?) {
        // No check for an existing row with this msgId and number is made here.
        if (info == null) return
        logErrors(tag) { db().insert("message_status", null, toContentValues(info)) }
    }

    fun updateStatus(info: MessageStatusInfo?) {
        // Both keys form the where clause, so either being null returns without writing.
        if (info?.msgId == null || info.number == null) return
        logErrors(tag) {
            db().update("message_status", toContentValues(info), "status_msg_id = ? AND status_number = ?", arrayOf(info.msgId, info.number))
        }
    }

    fun deleteStatuses(msgId: String?) {
        if (msgId == null) return
        logErrors(tag) { db().delete("message_status", "status_msg_id = ?", arrayOf(msgId)) }
    }

    /**
     * status_jid holds the chat value from toContentValues.
     */
    fun deleteStatusesByJid(jid: String) {
        logErrors(tag) { db().delete("message_status", "status_jid = ?", arrayOf(jid)) }
    }
}
