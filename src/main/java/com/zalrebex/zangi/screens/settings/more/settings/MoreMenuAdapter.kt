/*
 * Binds MoreMenuItem rows into ScreenTabItem views created in code, one per item. Taps go to the
 * MoreActionListener set through setActionListener; while none is set, taps do nothing. The
 * listener receives the item's title and the row view itself.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The settings menu list; a tap on a row tells the listener the row's title and view. */
class MoreMenuAdapter(private val context: Context, private val items: List<MoreMenuItem>) :
        RecyclerView.Adapter<MoreMenuAdapter.Holder>() {

    private var actionListener: MoreActionListener? = null

    class Holder(val row: ScreenTabItem) : RecyclerView.ViewHolder(row)

    fun setActionListener(listener: MoreActionListener?) {
        actionListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(ScreenTabItem(context))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.row.bind(item)
        // Set again on every bind, so a recycled row reports the item it shows now and not the one
        // it showed before.
        holder.row.setOnClickListener { actionListener?.onMenuItemClick(item.title, holder.row) }
    }
}
