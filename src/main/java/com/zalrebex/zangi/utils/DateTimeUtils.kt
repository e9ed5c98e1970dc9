package com.zalrebex.zangi.utils

import android.text.format.DateFormat
import com.zalrebex.zangi.MainApplication

/** Date and time settings of the device. */
object DateTimeUtils {
    /** True when the device shows times in the 12-hour format. */
    @JvmStatic
    fun is12HourFormat(): Boolean = !DateFormat.is24HourFormat(MainApplication.getMainContext())
}
