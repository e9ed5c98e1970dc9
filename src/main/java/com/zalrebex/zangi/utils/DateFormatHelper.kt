/*
 * Formats message timestamps relative to now and supplies date patterns chosen by the app's
 * language setting. updateLocale runs once from init with the default locale. It reads the
 * language preference and builds four cached formatters for time of day, weekday, day-month and
 * full date. formatTimestamp picks one of these by how far the timestamp lies from today, and the
 * pattern getters return strings chosen by substring checks on languageCode. Both formatting
 * methods log any exception and return an empty string.
 */
package com.zalrebex.zangi.utils

import android.app.AlarmManager
import android.content.res.Resources
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.FastDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Suppress("PrivatePropertyName", "MemberVisibilityCanBePrivate")
object DateFormatHelper {
    /**
     * This falls back to a fixed tag when the class has no canonical name.
     */
    private val logTag = DateFormatHelper::class.java.canonicalName ?: "FastDataTimeUtils"

    /**
     * These four formatters are assigned only in updateLocale; the init block runs it before any
     * formatter is read.
     */
    private lateinit var dayFormat: FastDateFormat
    private lateinit var weekFormat: FastDateFormat
    private lateinit var monthFormat: FastDateFormat
    private lateinit var yearFormat: FastDateFormat

    private var usDateFormat = "MM/dd/yyyy"
    private var dayFirstDateFormat = "dd/MM/yyyy"
    private var dotDateFormat = "dd.MM.yyyy"
    private var defaultDateFormat = "dd/MM/yyyy"
    private var shortMonthDayFormat = "MMM dd"
    private var dayMonthFormat = "dd MMM"

    /**
     * This is overwritten from the language preference in updateLocale, with "default" replaced by
     * the system language.
     */
    private var languageCode: String = "en"

    init {
        updateLocale(Locale.getDefault())
    }

    fun getDefaultDatePattern(): String {
        return defaultDateFormat
    }

    fun getShortDatePattern(): String {
        // The checks use substring matching rather than equality, so a code such as "en_US" still
        // gets the month-first "MMM dd", while unmatched languages get "dd MMM".
        return if (languageCode.contains("en") || languageCode.contains("hy") || languageCode.contains("tl")) {
            shortMonthDayFormat
        } else {
            dayMonthFormat
        }
    }

    fun getNumericDatePattern(): String {
        // English or "default" gives MM/dd/yyyy, then ru, hy and uk give dd/MM/yyyy, and
        // everything else gives dd.MM.yyyy; the checks run in that order.
        return if (languageCode.contains("en") || languageCode.contains("default")) {
            usDateFormat
        } else if (languageCode.contains("ru") || languageCode.contains("hy") || languageCode.contains("uk")) {
            dayFirstDateFormat
        } else {
            dotDateFormat
        }
    }

    fun formatTimestamp(time: Long): String {
        return try {
            val currentDate = Calendar.getInstance()
            // Today's day and year are read before the same Calendar is moved to the timestamp,
            // since the comparison below needs both.
            val currentDay = currentDate.get(Calendar.DAY_OF_YEAR)
            val currentYear = currentDate.get(Calendar.YEAR)

            currentDate.timeInMillis = time
            val timestampDay = currentDate.get(Calendar.DAY_OF_YEAR)

            // Timestamps at least 365 days away in either direction use the full dd.MM.yy form.
            if (Math.abs(System.currentTimeMillis() - time) >= AlarmManager.INTERVAL_DAY * 365) {
                yearFormat.format(Date(time))
            } else {
                // A timestamp from last year is counted back from the end of its own year, so with
                // today as day 2 and the timestamp on day 365 of a 365-day year, days is -2.
                val days = if (currentDate.get(Calendar.YEAR) < currentYear) {
                    timestampDay - currentDate.getActualMaximum(Calendar.DAY_OF_YEAR) - currentDay
                } else {
                    timestampDay - currentDay
                }
                val timeInMillis = System.currentTimeMillis() - time
                // Today, or yesterday within the last eight hours, shows only the time
                if (days == 0 || (days == -1 && (timeInMillis < AlarmManager.INTERVAL_HOUR * 8))) {
                    dayFormat.format(Date(time))
                } else if (days > -7 && days <= -1) {
                    weekFormat.format(Date(time))
                } else {
                    monthFormat.format(Date(time))
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
            return ""
        }
    }


    fun formatWithPattern(timestamp: Long, pattern: String): String {
        return try {
            val currentDate = Calendar.getInstance()
            currentDate.timeInMillis = timestamp

            // Only "h:mm a" reuses the cached dayFormat, which is "HH:mm" when the device uses
            // 24-hour time; any other pattern gets a new formatter for the default locale.
            when (pattern) {

                "h:mm a" -> dayFormat.format(Date(timestamp))

                else -> createDateFormat(Locale.getDefault(), pattern).format(Date(timestamp))
            }

        } catch (e: Exception) {
            Logger.error(logTag, e.message)
            return ""

        }
    }

    private fun createDateFormat(locale: Locale, pattern: String): FastDateFormat {
        return FastDateFormat.getInstance(pattern, locale)
    }

    /**
     * The locale argument affects only the formatters, because the language code always comes from
     * the stored preference. Call this again after a language or clock-format change so that the
     * cached formatters are rebuilt.
     */
    fun updateLocale(locale: Locale) {
        languageCode = BaseScreenFragment.getPreferences().getStringPrefDefault(AppConstants.languageCodeKey, "")
        if (languageCode == "default") languageCode = Resources.getSystem().configuration.locale.language
        dayFormat = if (DateTimeUtils.is12HourFormat()) {
            createDateFormat(locale, "h:mm a")
        } else {
            createDateFormat(locale, "HH:mm")
        }
        weekFormat = createDateFormat(locale, "EEE")
        monthFormat = createDateFormat(locale, "dd MMM")
        yearFormat = createDateFormat(locale, "dd.MM.yy")
    }
}
