/*
 * Defines the callbacks between a chat screen and a search over its messages, and the search
 * itself. setCurrentSearchKey loads the whole conversation, filters it once and keeps the matches.
 * goToNext and goToPrev then only move an index over them, reporting each step through
 * goToMessage. Each call to setCurrentSearchKey resets the results and position.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.util.Calendar

/** What a chat search reports back to the chat screen. */
interface ChatSearchListener {
    fun setholderItems(items: MutableList<ZangiMessage>?)
    fun setSearchKey(_searchKey: String)
    fun notFounded()
    fun goToMessage(msgId: Long, currentSeacrhPos: Int, resultCount: Int)
    fun onFound(resultCount: Int)
}

interface IChatSearchHolder {
    fun setCurrentSearchKey(key: String, isNew: Boolean, searchBy: SearchBy)
    fun goToNext()
    fun goToPrev()
}

/**
 * Searches one conversation: by text (MESSAGE), by sender jid (CONTACTS) or by day, the key being
 * milliseconds of that day (DATE). Results run newest first; position 0 is the newest, and
 * goToNext steps to older results, goToPrev back to newer ones.
 */
class ChatSearchHolder(private val context: Context?, private val conversationJid: String?,
                       private val listener: ChatSearchListener) : IChatSearchHolder {

    private var results: List<ZangiMessage> = emptyList()
    private var position = 0

    override fun setCurrentSearchKey(key: String, isNew: Boolean, searchBy: SearchBy) {
        // Reset before the checks, so an empty key also ends navigation over old results.
        results = emptyList()
        position = 0
        if (key.isEmpty() || conversationJid == null || searchBy == SearchBy.NONE) {
            listener.setSearchKey("")
            return
        }
        // A limit of Int.MAX_VALUE at offset 0 asks for every message; they are sorted oldest
        // first here and reversed after filtering.
        val all = ZangiEngine.getInstance().getMessageStorage().getMessages(conversationJid, Int.MAX_VALUE, 0).sortedBy { it.time }
        results = when (searchBy) {
            // Only text messages match, case-insensitively; a message with no text never does.
            SearchBy.MESSAGE -> all.filter { it.messageType == MessageType.text && it.msg?.contains(key, ignoreCase = true) == true }
            SearchBy.CONTACTS -> all.filter { it.isIncoming && (it.from == key || it.email == key) }
            SearchBy.DATE -> {
                val start = Calendar.getInstance()
                // A key that is not a number becomes 0. A key at 15:30 on some day is moved back
                // to that day's local midnight, and the window runs 86,400,000 ms from there, end
                // excluded.
                start.timeInMillis = key.toLongOrNull() ?: 0L
                start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0)
                start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0)
                val end = start.timeInMillis + 24L * 60 * 60 * 1000
                all.filter { it.time >= start.timeInMillis && it.time < end }
            }
            SearchBy.NONE -> emptyList()
        }.reversed()
        // Only a text search passes the key on; the others hand over the whole conversation,
        // oldest first.
        if (searchBy == SearchBy.MESSAGE) {
            listener.setSearchKey(key)
        } else {
            listener.setholderItems(all.toMutableList())
        }
        if (results.isEmpty()) {
            listener.notFounded()
            return
        }
        listener.onFound(results.size)
        listener.goToMessage(results[0].id, 0, results.size)
    }

    override fun goToNext() {
        // With 3 results and position 2, the oldest is shown and nothing happens.
        if (position + 1 >= results.size) return
        position++
        listener.goToMessage(results[position].id, position, results.size)
    }

    override fun goToPrev() {
        if (position <= 0 || results.isEmpty()) return
        position--
        listener.goToMessage(results[position].id, position, results.size)
    }
}
