package com.zalrebex.project.screens.groupcall

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.zangi.core.model.sms.ChatMember

/**
 * The members of a group too large to call all at once, by name (the contact's, else the
 * number); a tap calls that member. The user's own row is left out.
 */
class GroupMembersFragment : Fragment() {
    companion object {
        @JvmField
        val TAG: String = GroupMembersFragment::class.java.canonicalName!!
    }

    /** Opened over the chat on the home screen rather than over the group info screen. */
    var isParentIsHome = false

    private var members: List<ChatMember> = emptyList()

    fun setList(list: List<ChatMember>?) {
        val me = ZangiEngineUtils.getCurrentRegisteredUserId()
        members = list?.filter { it.getNumber() != me } ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val listView = ListView(inflater.context)
        listView.setBackgroundColor(Color.WHITE)
        // Touches on the list must not reach the screen underneath.
        listView.isClickable = true
        val names = members.map {
            ContactList.getContactByFullNumberOrEmail(it.getNumber(), it.getMemberEmail())?.getDisplayName() ?: it.getDisplayName()
        }
        listView.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, names)
        listView.setOnItemClickListener { _, _, position, _ ->
            val member = members[position]
            CallHelper._makeCall(inflater.context, member.getNumber(), member.getMemberEmail())
        }
        return listView
    }
}
