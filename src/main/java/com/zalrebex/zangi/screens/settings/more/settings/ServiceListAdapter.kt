/*
 * Shows joined services as plain text rows built in code, one row per ConfigItem. A tapped item
 * goes to the ServiceItemListener set through setServiceItemListener. A null list counts as empty.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.utils.ScreenUtils

/** The joined services, one row each (name and description); a tap tells the listener. */
class ServiceListAdapter(private val items: List<ConfigItem>?) : RecyclerView.Adapter<ServiceListAdapter.Holder>() {
    private var listener: ServiceItemListener? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setServiceItemListener(listener: ServiceItemListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(parent.context)
        val pad = ScreenUtils.dpToPx(12)
        text.setPadding(pad, pad, pad, pad)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(text)
    }

    /**
     * A null list gives zero rows, so onBindViewHolder is never called and its !! never sees null.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items!![position]
        // Filled by JoinedServicesFragment: description holds the service's name, label its text.
        holder.text.text = item.description + "\n" + item.label
        // Set again on every bind, so a recycled row reports the item it shows now; with no
        // listener set, a tap does nothing.
        holder.text.setOnClickListener { listener?.onItemClick(item) }
    }
}
