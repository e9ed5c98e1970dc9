package com.zalrebex.zangi.utils

import android.content.Context
import android.widget.TextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.model.sms.Conversation
import java.util.Locale

/** Texts and lists that the chat screens build from the stored chats and messages. */
object MessageTextFormatter {

    /**
     * The stored chats, newest first, whose name or number contains query (any case); an empty
     * query gives them all. The flag is the caller's and does not change the search.
     */
    @JvmStatic
    fun getChatSearchList(query: String?, flag: Boolean): List<Conversation> {
        val all = ZangiEngine.getInstance().getMessageStorage().getAllConversations() ?: return emptyList()
        if (query.isNullOrEmpty()) return ArrayList(all)
        val key = query.lowercase(Locale.getDefault())
        return all.filter { c ->
            c.name?.lowercase(Locale.getDefault())?.contains(key) == true || c.conversationJid?.contains(key) == true
        }
    }

    /**
     * The text of a group event message (member joined, left, removed, name or photo changed):
     * the messaging service writes it into the message when the event arrives.
     */
    @JvmStatic
    fun getGroupActionText(context: Context?, message: ZangiMessage?): String? = message?.msg

    @JvmStatic
    fun setGroupActionText(context: Context?, view: TextView?, message: ZangiMessage?) {
        view?.text = getGroupActionText(context, message) ?: ""
    }

    /** The name of a group message's sender: the contact's name, else the number ("+" added) or email. */
    @JvmStatic
    fun getSenderName(from: String?, email: String?): String {
        val number = if (from.isNullOrEmpty()) null else PhoneUtils.addPlusPrefix(from)
        val contact = ZangiEngine.getInstance().getMessageStorage().findContactNumber(number, email)?.getFirstContact()
        return contact?.name ?: number ?: email ?: ""
    }
}
