package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo

/** Data access for the message_info table, one row per msgId. */
class MessageInfoDao(private val context: Context) {

    private val tag: String = MessageInfoDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    private fun toContentValues(info: ZangiMessageInfo): ContentValues {
        val cv = ContentValues()
        cv.put("info_msg_id", info.msgId)
        cv.put("info_has_link", info.hasLink)
        return cv
    }

    /** With replace, a row of the same msgId is overwritten instead of added to. */
    fun insertInfo(info: ZangiMessageInfo?, replace: Boolean) {
        if (info == null) return
        if (replace && info.msgId != null && db().count(tag, "message_info", "info_msg_id = ?", arrayOf(info.msgId)) > 0) {
            updateInfo(info)
            return
        }
        logErrors(tag) { db().insert("message_info", null, toContentValues(info)) }
    }

    fun updateInfo(info: ZangiMessageInfo?) {
        if (info?.msgId == null) return
        logErrors(tag) { db().update("message_info", toContentValues(info), "info_msg_id = ?", arrayOf(info.msgId)) }
    }
}
