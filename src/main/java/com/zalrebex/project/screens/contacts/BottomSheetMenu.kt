/*
 * Renders a bare ListView over the adapter that was given beforehand. The setters must run before
 * the sheet's view is created, since the adapter is read only then. The click and dismiss
 * listeners are read only when their events occur. The dismiss listener fires on every dismissal,
 * including the one an item tap triggers.
 */
package com.zalrebex.project.screens.contacts

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.interfaces.BottomSheetClickListener

/** A list of actions sliding up from the bottom; a tap closes it and reports the row's position. */
class BottomSheetMenu : BottomSheetDialogFragment() {

    interface BottomSheetDismissListener {
        fun onBottomSheetDismiss()
    }

    private var adapter: BottomSheetAdapter? = null
    private var itemClickListener: BottomSheetClickListener? = null
    private var dismissListener: BottomSheetDismissListener? = null
    private var hasTitle = true

    fun setAdapter(adapter: BottomSheetAdapter) {
        this.adapter = adapter
    }

    fun setOnItemClickListener(listener: BottomSheetClickListener) {
        itemClickListener = listener
    }

    fun setOnDismissListener(listener: BottomSheetDismissListener) {
        dismissListener = listener
    }

    fun setHasTitle(hasTitle: Boolean) {
        this.hasTitle = hasTitle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        list.adapter = adapter
        // A tap dismisses the sheet, then reports the zero-based row position; with no click
        // listener set, the tap only closes the sheet.
        list.setOnItemClickListener { _, _, position, _ ->
            dismiss()
            itemClickListener?.onClick(position)
        }
        return list
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base handling, whatever closed the sheet.
        dismissListener?.onBottomSheetDismiss()
    }
}
