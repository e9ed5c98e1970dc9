package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.utils.ForwardItemInfo
import java.lang.ref.WeakReference

/**
 * The strip of the chosen targets above the forward list, one chip each, in the order of the
 * selection list it is given (shared with the list's adapter). Tapping a chip dismisses it.
 */
class ForwardSelectedAdapter(private val context: Context, private val selected: List<ForwardItemInfo>) : RecyclerView.Adapter<ForwardSelectedAdapter.ChipHolder>() {

    interface Listener {
        /** The chip at pos (an index of the selection) was dismissed. */
        fun onItemDismissed(pos: Int)
    }

    class ChipHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var listener: WeakReference<Listener>? = null

    fun setListener(listener: WeakReference<Listener>) {
        this.listener = listener
    }

    override fun getItemCount(): Int = selected.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipHolder {
        val text = TextView(context)
        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(Dimens.dpToPx(4), Dimens.dpToPx(6), Dimens.dpToPx(4), Dimens.dpToPx(6))
        text.layoutParams = params
        text.setPadding(Dimens.dpToPx(10), Dimens.dpToPx(6), Dimens.dpToPx(10), Dimens.dpToPx(6))
        text.setBackgroundColor(ContextCompat.getColor(context, R.color.shared_media_selected_background_color))
        return ChipHolder(text)
    }

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        holder.text.text = ForwardContactsAdapter.caption(context, selected[position]) + "  \u2715"
        holder.text.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                listener?.get()?.onItemDismissed(pos)
            }
        }
    }
}
