package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/**
 * The strip under the chat toolbar: for a one-to-one chat it says the number or e-mail is not in
 * the contacts (a tap offers to add it); for a group it tells about the running group call.
 */
class InChatContactAndGroupStatusView(context: Context, status: ChatStatus) : LinearLayout(context) {

    enum class ChatStatus { SINGLE, GROUP }

    private val topLine = View(context)
    private val textView = TextView(context)

    var status: ChatStatus = status

    /** A thin line above the text, shown when the strip follows another bar. */
    var hasTopLine: Boolean = false
        set(value) {
            field = value
            topLine.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        topLine.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        topLine.visibility = View.GONE
        addView(topLine, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.DKGRAY)
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setPhoneOrEmailText(text: String?) {
        textView.text = text
    }
}
