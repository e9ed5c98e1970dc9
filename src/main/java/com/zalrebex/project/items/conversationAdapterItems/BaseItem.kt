package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Paint
import android.text.format.DateFormat
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.zangi.core.model.sms.ZangiMessage

import java.lang.ref.WeakReference
import java.util.Date

/**
 * A chat bubble that measures and places its children itself, baseItemWidth by baseItemHeight. It
 * keeps the message it shows, the row holding it (baseView) and the time label (messageDate) with
 * the paddings the subclass places it by; taps go to the delegate, the chat list.
 */
abstract class BaseItem(context: Context) : ViewGroup(context) {

    /** What a bubble hands to the chat list: a tap on it, and the taps that select rows. */
    interface Delegate {
        fun bubbleClick(position: Int, baseView: ConversationItemView, message: ZangiMessage)
        fun itemsOnClickFunctionality(position: Int, baseView: ConversationItemView)
        fun itemsOnLongClickFunctionality(position: Int, baseView: ConversationItemView)
    }

    var delegate: Delegate? = null
    var baseView: WeakReference<ConversationItemView>? = null
    var baseItemWidth = 0
    var baseItemHeight = 0
    var lastMessage = false
    var timeRightPadding = 0
    var timeRightDrawableLeftPadding = 0
    var timeBottomPadding = getDp(4)

    /** The time the message was sent, shown in the bubble's corner. */
    val messageDate = SimpleTextView(context)

    var message: ZangiMessage? = null
        set(value) {
            field = value
            messageDate.text = if (value == null) "" else DateFormat.getTimeFormat(context).format(Date(value.time))
        }

    init {
        messageDate.setTextSize(11)
        messageDate.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
        addView(messageDate)
    }

    fun String.getTextWidth(paint: Paint): Int = Math.ceil(paint.measureText(this).toDouble()).toInt()

    @JvmName("textHeightOf")
    fun String.getTextHeight(paint: Paint): Int = getTextHeight(this, paint)

    /** Height of one line of text in that paint. */
    fun getTextHeight(text: String, paint: Paint): Int = paint.fontMetricsInt.let { it.descent - it.ascent }
}
