/*
 * Builds one settings menu row in code: a 32 dp icon, a column with the title and subtitle that
 * takes the spare width, and a progress text at the end. bind fills the row from a MoreMenuItem.
 * Through ILogView, the progress property lets log upload code write its progress into the row;
 * the text shows only while it is not empty.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.core.utils.ILogView
import com.zalrebex.zangi.utils.ScreenUtils

/** One row of the settings menu: icon, title, subtitle, and a progress text for log uploads. */
class ScreenTabItem(context: Context) : LinearLayout(context), ILogView {
    val icon = ImageView(context)
    val titleView = TextView(context)
    val subtitleView = TextView(context)
    private val progressView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = ScreenUtils.dpToPx(12)
        setPadding(pad, pad, pad, pad)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(icon, LayoutParams(ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32)))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.setPadding(pad, 0, pad, 0)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        texts.addView(titleView)
        texts.addView(subtitleView)
        // Zero width with weight 1 makes the text column take whatever width the icon and the
        // progress text leave.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        progressView.visibility = View.GONE
        addView(progressView)
    }

    fun bind(item: MoreMenuItem) {
        // iconRes 0 means no icon. The drawable is cleared, so a recycled row keeps no icon from
        // an earlier item.
        if (item.iconRes != 0) icon.setImageResource(item.iconRes) else icon.setImageDrawable(null)
        titleView.text = item.title
        subtitleView.text = item.subtitle
        // An empty or null subtitle always hides the line. Otherwise the item's own visibility
        // value applies; for example, View.INVISIBLE keeps the line's space but shows nothing.
        subtitleView.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else item.subtitleVisibility
    }

    override var progress: String
        get() = progressView.text.toString()
        set(value) {
            progressView.text = value
            // An empty string hides the text again, so setting "" ends the progress display.
            progressView.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        }
}
