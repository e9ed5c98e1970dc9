/*
 * Keeps its own copy of the thumbnail list, the selected name and a click callback. setItems
 * refreshes the grid, but setSelectedName only shows on the next bind, so a caller that changes it
 * must notify the adapter itself. Each cell is built in code: a light gray frame holding a
 * center-cropped picture with the check mark centered on top.
 */
package com.zalrebex.zangi.adapter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.zangi.items.BackgroundThumb

/**
 * The chat background pictures as a grid of square cells. The cell whose file name equals the
 * selected name carries a check mark; a tap reports the cell's position.
 */
class BackgroundGridAdapter : RecyclerView.Adapter<BackgroundGridAdapter.ThumbHolder>() {

    private val items = ArrayList<BackgroundThumb>()
    private var selectedName: String? = null
    private var userJid: String? = null
    private var onItemClick: ((Int) -> Unit)? = null

    class ThumbHolder(val cell: FrameLayout, val image: ImageView, val check: ImageView) : RecyclerView.ViewHolder(cell)

    fun setItems(list: List<BackgroundThumb>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelectedName(name: String?) {
        selectedName = name
    }

    /** The chat the grid is shown for (null or empty: the app-wide default). */
    fun setUserJid(jid: String?) {
        userJid = jid
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbHolder {
        // The height comes from the screen width and the width from the layout manager, so cells
        // are square only in a three-column grid: on a 1080 px wide screen each cell is 360 px
        // tall.
        val size = parent.resources.displayMetrics.widthPixels / 3
        val cell = FrameLayout(parent.context)
        cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        cell.setBackgroundColor(Color.LTGRAY)
        val image = ImageView(parent.context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        cell.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val check = ImageView(parent.context)
        check.setImageResource(R.drawable.ic_selected_check_box)
        // 24 dp in pixels, e.g. 66 px at a density of 2.75.
        val checkSize = (24 * parent.resources.displayMetrics.density).toInt()
        cell.addView(check, FrameLayout.LayoutParams(checkSize, checkSize, Gravity.CENTER))
        return ThumbHolder(cell, image, check)
    }

    override fun onBindViewHolder(holder: ThumbHolder, position: Int) {
        val thumb = items[position]
        val size = holder.cell.resources.displayMetrics.widthPixels / 3
        // The picture is decoded from thumb.path at the cell size on every bind, so a cell
        // scrolled back into view is decoded again.
        holder.image.setImageBitmap(ZangiFileUtils.decodeSampledBitmapFromResource(thumb.path, size, size))
        holder.check.visibility = if (thumb.name == selectedName) android.view.View.VISIBLE else android.view.View.GONE
        holder.cell.setOnClickListener {
            // The position is read at tap time, not captured at bind, so a moved row reports where
            // it is now; NO_POSITION, for a row being removed, reports nothing.
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) onItemClick?.invoke(at)
        }
    }
}
