/*
 * Lists the one-to-one chats of the message storage by display number, each with a check box, so
 * that several can be ticked at once.
 */
package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zalrebex.zangi.ZangiEngine

/** Picks the chats to invite for free stickers. */
class StickerInviteFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        // A null conversation list becomes empty, and group chats are left out.
        val chats = ZangiEngine.getInstance().messageStorage.getConversationList().orEmpty().filter { !it.isGroup }
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Rows come in the same order as chats, so a checked position indexes chats.
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_multiple_choice, chats.map { it.displayNumber })
        return list
    }
}
