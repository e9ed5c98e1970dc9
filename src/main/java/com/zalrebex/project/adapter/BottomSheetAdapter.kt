/*
 * Backs a list of menu rows, each one TextView with an icon at its start and a text taken from a
 * string resource or a plain string. getView builds or reuses the TextView and fills it from the
 * item at that position, and the row ids are the positions themselves.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** The rows of a BottomSheetMenu: an icon and a text (a string id, or a plain string). */
class BottomSheetAdapter(private val context: Context?, private val items: List<BottomSheetAdapterItem>) : BaseAdapter() {

    /**
     * A textRes of 0 means no resource, so the row falls back to text; each public constructor
     * sets exactly one of the two.
     */
    class BottomSheetAdapterItem private constructor(val iconRes: Int, var textRes: Int, var text: String?) {
        constructor(iconRes: Int, textRes: Int) : this(iconRes, textRes, null)
        constructor(iconRes: Int, text: String?) : this(iconRes, 0, text)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): BottomSheetAdapterItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Sizes are dp scaled by density: at density 2 the padding is 32px at the sides and 28px at
     * top and bottom, with 48px between icon and text.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(context ?: parent.context)
        val item = items[position]
        val density = view.resources.displayMetrics.density
        view.gravity = Gravity.CENTER_VERTICAL
        view.setPadding((16 * density).toInt(), (14 * density).toInt(), (16 * density).toInt(), (14 * density).toInt())
        view.compoundDrawablePadding = (24 * density).toInt()
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0)
        if (item.textRes != 0) view.setText(item.textRes) else view.text = item.text ?: ""
        return view
    }
}
