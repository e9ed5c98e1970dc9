/*
 * Shows forward items as text rows, with title rows in bold gray and the others in normal black.
 * Each row reports taps through the Listener set by setListener. updateList swaps the whole list
 * and redraws every row.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ForwardItemInfo.ContentType

/**
 * The contacts (and a typed number) to transfer credit to; a tap on a row picks it. The list
 * passed in is shown as it is; items is the list on show.
 */
class TransferContactsAdapter(private val context: Context, items: List<ForwardItemInfo>) : RecyclerView.Adapter<TransferContactsAdapter.RowHolder>() {

    interface Listener {
        /** The row at position of items was picked. */
        fun onItemSelected(position: Int?)
    }

    /**
     * The row view is just the TextView built in onCreateViewHolder.
     */
    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    var items: List<ForwardItemInfo> = items
        private set
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun updateList(list: List<ForwardItemInfo>) {
        // The list reference is stored as is, with no copy made.
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val text = TextView(context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.setPadding(Dimens.dpToPx(16), Dimens.dpToPx(12), Dimens.dpToPx(16), Dimens.dpToPx(12))
        return RowHolder(text)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        val title = item.contentType == ContentType.TITLE_TYPE
        // The row caption comes from ForwardContactsAdapter.caption.
        holder.text.text = ForwardContactsAdapter.caption(context, item)
        holder.text.setTypeface(null, if (title) Typeface.BOLD else Typeface.NORMAL)
        holder.text.setTextColor(ContextCompat.getColor(context, if (title) R.color.app_gray_3 else R.color.color_black))
        holder.text.setOnClickListener {
            // The position is read at click time rather than captured at bind time, because rows
            // can move after binding. NO_POSITION means the row is being removed, so nothing is
            // reported. Title rows are never reported.
            val row = holder.adapterPosition
            if (row != RecyclerView.NO_POSITION && items[row].contentType != ContentType.TITLE_TYPE) {
                listener?.onItemSelected(row)
            }
        }
    }
}
