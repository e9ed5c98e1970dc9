package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ForwardItemInfo.ContentType
import java.lang.ref.WeakReference

/**
 * The rows of the forward screen: section titles, the create-contact row, and the chats and
 * contacts to forward to, which a tap selects or deselects. The list passed in is shown as it is
 * (later changes to it show after notifyDataSetChanged); selectedItems keeps the selection in the
 * order it was made. Selecting a contact fills its items with the contact's Zangi numbers.
 */
class ForwardContactsAdapter(private val context: Context, private var items: List<ForwardItemInfo>) : RecyclerView.Adapter<ForwardContactsAdapter.RowHolder>() {

    interface Listener {
        fun onCreateContactClick()

        /** The row at position was selected (added) or deselected. */
        fun onSelectionChanged(position: Int, added: Boolean)

        fun startConversation(number: String, isShowChat: Boolean)
    }

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    val selectedItems = ArrayList<ForwardItemInfo>()
    private var listener: WeakReference<Listener>? = null
    private var layoutManagerRef: WeakReference<LinearLayoutManager>? = null

    fun setListener(listener: WeakReference<Listener>) {
        this.listener = listener
    }

    /** The list's layout manager, to bring a row changed from outside the list into view. */
    fun setLayoutManagerRef(ref: WeakReference<LinearLayoutManager>) {
        layoutManagerRef = ref
    }

    /** Shows list (a filtered one, or the whole source again). */
    fun updateList(list: List<ForwardItemInfo>) {
        items = list
        notifyDataSetChanged()
    }

    /** Drops the selection at index pos of selectedItems. */
    fun deselectItem(pos: Int) {
        val item = selectedItems.removeAt(pos)
        item.selected = false
        val row = items.indexOf(item)
        if (row >= 0) {
            notifyItemChanged(row)
            layoutManagerRef?.get()?.scrollToPosition(row)
        }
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
        holder.text.text = caption(context, item)
        val title = item.contentType == ContentType.TITLE_TYPE
        holder.text.setTypeface(null, if (title) Typeface.BOLD else Typeface.NORMAL)
        holder.text.setTextColor(ContextCompat.getColor(context, if (title) R.color.app_gray_3 else R.color.color_black))
        holder.text.setBackgroundColor(if (item.selected) ContextCompat.getColor(context, R.color.shared_media_selected_background_color) else 0)
        holder.text.setOnClickListener {
            val row = holder.adapterPosition
            if (row == RecyclerView.NO_POSITION) return@setOnClickListener
            val clicked = items[row]
            when (clicked.contentType) {
                ContentType.TITLE_TYPE -> {}
                ContentType.CREATE_CONTACT_TYPE -> listener?.get()?.onCreateContactClick()
                else -> toggle(clicked, row)
            }
        }
    }

    private fun toggle(item: ForwardItemInfo, row: Int) {
        val added = !selectedItems.contains(item)
        if (added) {
            if (item.contact != null && item.items.isEmpty()) {
                item.contact.onlyZangiNumbersList.mapNotNullTo(item.items) { it.fullNumber }
            }
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
        item.selected = added
        notifyItemChanged(row)
        listener?.get()?.onSelectionChanged(row, added)
    }

    companion object {
        /** What a row shows: the contact's or chat's name, a title's caption or the fixed rows' text. */
        fun caption(context: Context, item: ForwardItemInfo): String = when {
            item.contentType == ContentType.CREATE_CONTACT_TYPE -> context.getString(R.string.create_new_contact)
            item.contentType == ContentType.PERSONAL_TYPE -> context.getString(R.string.personal_messages)
            item.contact != null -> item.contact.name
            item.conversation != null -> item.conversation.name ?: ""
            else -> item.caption ?: ""
        }
    }
}
