/*
 * Lays out the cache usage screen in code: a full-size list with a 56 dp hint stacked over it in
 * the same frame. The hint starts hidden, so showing it when no chat has stored media is left to
 * the code that fills the list.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.zangi.utils.ScreenUtils

/** The cache usage screen: the list of chats with stored media, or a hint when there are none. */
class CacheFragmentUi(context: Context) : FrameLayout(context) {
    val recyclerView = RecyclerView(context)
    val emptyCacheInfo = SimpleTextView(context)

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        emptyCacheInfo.setText(context.getString(R.string.cache_usage) + ": 0")
        // While shown, the hint sits over the top of the list, which stays in the frame underneath
        // it.
        emptyCacheInfo.visibility = View.GONE
        val pad = ScreenUtils.dpToPx(16)
        emptyCacheInfo.setPadding(pad, pad, pad, pad)
        addView(emptyCacheInfo, LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(56)))
    }
}
