package com.zalrebex.project.utils.ui

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.screens.sms.ConversationView

/**
 * Swipe on a chat message: the row springs back and the message becomes the reply target of the
 * chat's input. Rows are not dragged.
 */
class ZSimpleCallBack(
    private val context: Context,
    private val adapter: ConversationAdapter?,
    private val conversationView: ConversationView,
    dragDirs: Int,
    swipeDirs: Int
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        adapter?.notifyItemChanged(position)
        conversationView.onManuReplyButtonClick(true, adapter?.getItem(position))
    }
}
