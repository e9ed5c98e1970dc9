package com.zalrebex.zangi.utils

import android.text.format.DateFormat
import com.zalrebex.zangi.MainApplication

/** Date and time settings of the device. */
object DateTimeUtils {
    /** True when the device shows times in the 12-hour format. */
    @JvmStatic
    fun is12HourFormat(): Boolean = !DateFormat.is24HourFormat(MainApplication.getMainContext())

    /** The day of the time (millis) in the device's date format, e.g. "16/12/2026". */
    @JvmStatic
    fun getDateWithoutTime(time: Long): String =
        DateFormat.getDateFormat(MainApplication.getMainContext()).format(java.util.Date(time))

    /** The clock time of the time (millis) in the device's 12- or 24-hour format. */
    @JvmStatic
    fun formatTime(time: Long, context: android.content.Context): String =
        DateFormat.getTimeFormat(context).format(java.util.Date(time))

    /** A duration as "m:ss", or "h:mm:ss" from one hour on, e.g. 83000 -> "1:23". */
    @JvmStatic
    fun millisToShortDHMS(duration: Long): String {
        val seconds = duration / 1000
        return if (seconds >= 3600) String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    /** The day of the time (millis) for a date bar over a list: "Today", "Yesterday" or the date. */
    @JvmStatic
    fun getDateForRecentHistory(context: android.content.Context?, time: Long): String =
        if (android.text.format.DateUtils.isToday(time) || android.text.format.DateUtils.isToday(time + android.text.format.DateUtils.DAY_IN_MILLIS))
            android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), android.text.format.DateUtils.DAY_IN_MILLIS).toString()
        else DateFormat.getDateFormat(context ?: MainApplication.getMainContext()).format(java.util.Date(time))

    /** When a contact was last online, for the chat title: e.g. "5 minutes ago", "yesterday" or a date. */
    @JvmStatic
    fun getConversationTitleFriendlyOnlineDateString(context: android.content.Context?, calendar: java.util.Calendar): String =
        android.text.format.DateUtils.getRelativeTimeSpanString(calendar.timeInMillis, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
}
