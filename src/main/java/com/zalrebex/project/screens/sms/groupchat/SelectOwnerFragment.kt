package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager

/**
 * The group owner's leave: the other members are listed, and picking one leaves the group the way
 * SelectOwnerViewModel holds (1 also deletes the conversation). The server hands ownership on to a
 * remaining member when the owner leaves; the leave request names no member.
 */
class SelectOwnerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val conversation = RoomManager.conversation
        val me = ZangiEngineUtils.getCurrentRegisteredUserId()
        val members = conversation?.zangiGroup?.actualMembers?.filter { it.getNumber() != me } ?: emptyList()
        val listView = ListView(inflater.context)
        listView.setBackgroundColor(Color.WHITE)
        // Touches on the list must not reach the screen underneath.
        listView.isClickable = true
        listView.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, members.map {
            ContactList.getContactByFullNumberOrEmail(it.getNumber(), it.getMemberEmail())?.getDisplayName() ?: it.getDisplayName()
        })
        listView.setOnItemClickListener { _, _, _, _ ->
            val delete = SelectOwnerViewModel.getPosition() == 1
            BaseScreenFragment.getMessagingService().leaveGroup(conversation, delete)
            if (delete) {
                ChatScreenManager.closeConversation()
            }
            activity?.finish()
        }
        return listView
    }
}
