package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.LiveDuration

/** Data access for the live_duration table: when each media message started its live time. */
class LiveDurationDao(private val context: Context) {

    private val tag: String = LiveDurationDao::class.java.simpleName

    fun insertLiveDuration(duration: LiveDuration?) {
        if (duration == null) return
        val cv = ContentValues()
        cv.put("live_msg_id", duration.msgId)
        cv.put("live_start_time", duration.startTime)
        logErrors(tag) { DatabaseHelper.getWritable(context).insert("live_duration", null, cv) }
    }
}
