/*
 * Gif page of the smile panel: a FrameLayout holding a full-size RecyclerView, plus a "no gifs"
 * message view that is built only when first asked for. While attached to a window, it listens
 * through NotificationCenter for sticker item parameter changes. On each one it sets the list's
 * bottom padding to the value the delegate reports. The listener is added in onAttachedToWindow
 * and removed in onDetachedFromWindow, so a view that is detached and attached again registers
 * afresh each time.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.utils.ProjectUtils

class ChatSmileViewBottomAdapterGifItem(context: Context) : FrameLayout(context) {
    var delegate: ChatSmileViewBottomAdapterGifItemDelegate? = null
    /**
     * Created in init, so it is non-null once construction finishes.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Backing field for noGifLayout. It stays null until the getter first runs.
     */
    var _noGifLayout: LinearLayout? = null

    /**
     * On first access, createNoGifLayout builds the message view and adds it as a child. Later
     * reads return that same instance, so the message is never added twice.
     */
    val noGifLayout: LinearLayout
       get() {
           if (_noGifLayout == null) {
               createNoGifLayout()
           }
            return _noGifLayout!!
        }

    init {
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.layoutParams = params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.isNestedScrollingEnabled = true
        }

        // The list uses the same params object as this frame, so it fills the whole page.
        recyclerView = RecyclerView(context).apply {
            layoutParams = params
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
            visibility = View.VISIBLE
        }
        addView(recyclerView)
    }

    /**
     * On every sticker parameter change, the list's bottom padding is taken from the delegate.
     * With no delegate the padding is 0, so a delegate with bottomPadding 48 gives a 48-pixel
     * bottom inset.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED) {
            recyclerView?.setPadding(0, 0, 0, delegate?.bottomPadding ?: 0)
        }
    }

    /**
     * Builds a vertical, centered column with a title and a description, then adds it to this
     * frame on top of the list. Only the noGifLayout getter calls this.
     */
    private fun createNoGifLayout() {
        _noGifLayout = LinearLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        val noGifTitleTextView = TextView(context).apply {
            gravity = Gravity.CENTER
            text = resources.getString(R.string.no_gifs_title)
            textSize = 17f
            // The theme-aware getColor overload exists only from API 23. Older versions use the
            // deprecated form without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextColor(resources.getColor(R.color.recent_stick_text_color, context.theme))
            } else {
                setTextColor(resources.getColor(R.color.recent_stick_text_color))
            }
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
                // A 10 dp gap separates the title from the description below it.
                bottomMargin = ProjectUtils.dpToPx(10)
            }
        }
        _noGifLayout?.addView(noGifTitleTextView)

        val noGifDescTextView = TextView(context).apply {
            gravity = Gravity.CENTER
            text = resources.getString(R.string.no_gifs_desc)
            textSize = 12f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextColor(resources.getColor(R.color.recent_stick_text_color, context.theme))
            } else {
                setTextColor(resources.getColor(R.color.recent_stick_text_color))
            }
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
        _noGifLayout?.addView(noGifDescTextView)

        addView(_noGifLayout)
    }

    /**
     * Observers are registered only while the view is in a window, paired with the removal in
     * onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops every registration made for this view, so a detached page gets no padding updates.
        NotificationCenter.removeObserver(this)
    }

    /**
     * Supplies the bottom padding, in pixels, that is applied to the gif list.
     */
    interface ChatSmileViewBottomAdapterGifItemDelegate {
        val bottomPadding: Int
    }
}
