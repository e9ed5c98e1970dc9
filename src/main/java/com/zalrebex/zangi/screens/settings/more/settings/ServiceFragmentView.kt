/*
 * Lays out the joined services screen in code, top to bottom: a 32 dp description, a progress bar,
 * a "none joined" text and the list, which takes the remaining height. The progress bar and the
 * text start hidden. The code that owns this view shows them and fills the list; only the list's
 * vertical layout manager is set here.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.zangi.utils.ScreenUtils

/** The joined services screen: a description, the list, a "none joined" hint and a progress bar. */
class ServiceFragmentView(context: Context) : LinearLayout(context) {
    val joinedDesc = SimpleTextView(context)
    val joinedServiceRecyclerView = RecyclerView(context)
    val notJoinedService = TextView(context)
    val progressBar = ProgressBar(context)

    init {
        orientation = VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        setPadding(pad, pad, pad, pad)
        joinedDesc.setText(context.getString(R.string.servics_desc))
        addView(joinedDesc, LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(32)))
        progressBar.visibility = View.GONE
        addView(progressBar)
        notJoinedService.setText(R.string.servics)
        notJoinedService.visibility = View.GONE
        addView(notJoinedService)
        joinedServiceRecyclerView.layoutManager = LinearLayoutManager(context)
        // Zero height with weight 1 gives the list whatever height is left below the other views.
        addView(joinedServiceRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }
}
