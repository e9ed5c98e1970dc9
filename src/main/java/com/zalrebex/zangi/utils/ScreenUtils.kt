package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import com.zalrebex.zangi.MainApplication
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Screen and formatting helpers: dp sizes, durations, phone-number text, flags and round avatars. */
object ScreenUtils {

    @JvmStatic
    fun dpToPx(dp: Int): Int =
            Math.round(dp * MainApplication.getMainContext().resources.displayMetrics.density)

    /** The larger side of the screen in pixels. */
    @JvmStatic
    fun getScreenSize(activity: Activity?): Int {
        val dm = (activity ?: MainApplication.getMainContext()).resources.displayMetrics
        return Math.max(dm.widthPixels, dm.heightPixels)
    }

    /** Milliseconds to whole seconds. */
    @JvmStatic
    fun toSeconds(millis: Long): Int = TimeUnit.MILLISECONDS.toSeconds(millis).toInt()

    @JvmStatic
    fun getSeconds(millis: Long): Int = toSeconds(millis)

    @JvmStatic
    fun durationToSeconds(millis: Long): Int = toSeconds(millis)

    /** "123@host/res" or "123" gives "123". */
    @JvmStatic
    fun jidToNumber(jid: String?): String {
        if (jid == null) return ""
        val at = jid.indexOf('@')
        return if (at >= 0) jid.substring(0, at) else jid
    }

    /** The number of a jid with a plus in front, formatted for the default locale. */
    @JvmStatic
    fun formatPhoneNumber(jid: String?): String {
        val number = jidToNumber(jid)
        if (number.isEmpty() || !number.all { it.isDigit() }) return number
        return PhoneNumberUtils.formatNumber("+$number", Locale.getDefault().country) ?: "+$number"
    }

    /** Latin digits in the string become the digits of the current locale. */
    @JvmStatic
    fun localizeDigits(text: String?): String {
        if (text == null) return ""
        val sb = StringBuilder()
        for (c in text) {
            sb.append(if (c in '0'..'9') String.format(Locale.getDefault(), "%d", c - '0') else c.toString())
        }
        return sb.toString()
    }

    /** A phone-type number (ContactsContract) gives its type label; any other label stays as it is. */
    @JvmStatic
    fun getNumberLabelText(label: String?, context: Context?): String {
        if (label == null) return ""
        val type = label.toIntOrNull() ?: return label
        val ctx = context ?: MainApplication.getMainContext()
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.resources, type, "").toString()
    }

    /** The drawable named flag_<code> (lower case), or null when the app has none. */
    @JvmStatic
    fun getFlagBitmap(code: String?): Bitmap? {
        if (code == null) return null
        val ctx = MainApplication.getMainContext()
        val id = ctx.resources.getIdentifier("flag_" + code.lowercase(Locale.ROOT), "drawable", ctx.packageName)
        return if (id == 0) null else BitmapFactory.decodeResource(ctx.resources, id)
    }

    /** The bitmap cut to a circle of its smaller side. */
    @JvmStatic
    fun roundBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val size = Math.min(bitmap.width, bitmap.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val left = (bitmap.width - size) / 2
        val top = (bitmap.height - size) / 2
        canvas.drawBitmap(bitmap, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
        return out
    }
}
