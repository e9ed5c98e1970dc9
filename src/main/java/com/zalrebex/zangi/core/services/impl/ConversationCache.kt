/*
 * Keeps conversations in memory under three indexes, by jid, by conversationFildId and by
 * non-empty displayEmail, plus a list sorted newest lastUpdateDate first. All access to these
 * structures inside this object happens while holding the single lock monitor. Because JVM
 * monitors are reentrant, public methods can nest, as addOrUpdate does when it calls containsJid
 * and then add or update. Only conversations with a jid and a non-negative id are admitted, and
 * updates copy fields onto the object already cached instead of replacing it.
 */
package com.zalrebex.zangi.core.services.impl

import android.text.TextUtils
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger

object ConversationCache {

    private val jidMap = HashMap<String, Conversation>()
    private val emailMap = HashMap<String, Conversation>()
    private val idMap = HashMap<Long, Conversation>()

    private val lock = Any()

    private var conversations: ArrayList<Conversation> = ArrayList()

    // Most recently updated conversations first
    private object LastUpdateComparator : Comparator<Conversation> {
        // Example: with o1 dated 200 and o2 dated 100 the result is -1, so o1 sorts ahead. Equal
        // dates give 0, and the stable sort used by sortWith keeps such entries in their existing
        // order.
        override fun compare(o1: Conversation, o2: Conversation): Int {
            return if (o2.lastUpdateDate < o1.lastUpdateDate) {
                -1
            } else if (o2.lastUpdateDate == o1.lastUpdateDate) {
                0
            } else {
                1
            }
        }
    }

    private fun sortByDate() {
        conversations.sortWith(LastUpdateComparator)
    }

    /**
     * Example: a conversation that has a jid but a conversationFildId of -1 is rejected, so add
     * and addOrUpdate log it and skip it.
     */
    fun isCacheable(conversation: Conversation): Boolean {
        return conversation.conversationJid != null && conversation.conversationFildId >= 0
    }

    /**
     * Returns the cache's own list rather than a copy, so a caller sees later adds, removals and
     * re-sorts through it; the lock covers only handing over the reference.
     */
    fun getConversations(): List<Conversation> = synchronized(lock) { conversations }

    /**
     * Unlike getConversations, builds a fresh list under the lock, keeping the date order of the
     * entries whose zangiGroup is set.
     */
    fun getGroupConversations(): List<Conversation> {
        val groups = ArrayList<Conversation>()
        synchronized(lock) {
            for (conversation in conversations) {
                if (conversation.zangiGroup != null) {
                    groups.add(conversation)
                }
            }
        }
        return groups
    }

    fun getUnreadCount(jid: String): Int = synchronized(lock) {
        jidMap[jid]?.unreadMsgCount ?: 0
    }

    /**
     * An unknown jid leaves the list and the id and email indexes as they are.
     */
    fun removeByJid(jid: String) {
        // When the jid is known, the conversation also leaves the list and the id and email
        // indexes, so all four structures stay in step.
        synchronized(lock) {
            val existing = jidMap[jid]
            if (existing != null) {
                conversations.remove(existing)
                idMap.remove(existing.conversationFildId)
                existing.displayEmail?.let { emailMap.remove(it) }
            }
            jidMap.remove(jid)
        }
    }

    fun addOrUpdate(conversation: Conversation) {
        if (!isCacheable(conversation)) {
            Logger.error(CacheTag.tag, "can't addOrUpdateConversation conversation to cache, conversationId is null")
            return
        }
        // The !! cannot fail because isCacheable has just checked the jid; that check runs before
        // the lock is taken.
        val jid = conversation.conversationJid!!
        synchronized(lock) {
            // containsJid and the chosen add or update take the same lock again, which the
            // reentrant monitor allows, so the check and the write happen in one locked span.
            if (containsJid(jid)) {
                update(conversation)
            } else {
                add(conversation)
            }
        }
    }

    fun addAll(conversations: List<Conversation>) {
        // Each conversation takes the lock and triggers a full sort on its own, so other threads
        // can see a partly added batch; entries that fail isCacheable are logged and skipped.
        for (c in conversations) add(c)
    }

    fun clearAll() {
        synchronized(lock) {
            idMap.clear()
            jidMap.clear()
            emailMap.clear()
            conversations.clear()
        }
    }

    fun getTotalUnreadCount(): Int = synchronized(lock) {
        var total = 0
        for (c in conversations) total += c.unreadMsgCount
        total
    }

    fun getByJid(jid: String): Conversation? = synchronized(lock) { jidMap[jid] }

    fun getById(id: Long): Conversation? = synchronized(lock) { idMap[id] }

    fun containsJid(jid: String): Boolean = synchronized(lock) { jidMap[jid] != null }

    private fun findExisting(conversation: Conversation): Conversation? {
        val jid = conversation.conversationJid
        // When the jid is non-null it is the only key tried, even if it is not cached; the id is
        // used only when the jid is null. Only update calls this, and it holds the lock at the
        // time.
        return if (jid != null) jidMap[jid]
        else if (conversation.conversationFildId >= 0) idMap[conversation.conversationFildId]
        else null
    }

    fun add(conversation: Conversation) {
        if (!isCacheable(conversation)) {
            Logger.error(CacheTag.tag, "can't add conversation to cache, conversationId is null")
            return
        }
        synchronized(lock) {
            val jid = conversation.conversationJid!!
            // If the jid is already cached, the existing object stays and this one is ignored; the
            // list is still re-sorted below.
            if (jidMap[jid] == null) {
                idMap[conversation.conversationFildId] = conversation
                jidMap[jid] = conversation
                if (!TextUtils.isEmpty(conversation.displayEmail)) {
                    emailMap[conversation.displayEmail!!] = conversation
                }

                conversations.add(conversation)
            }
            sortByDate()
        }
    }

    /**
     * There is no isCacheable check here. findExisting falls back to the id when the jid is null,
     * and a miss is logged, not added.
     */
    fun update(conversation: Conversation) {
        synchronized(lock) {
            val existing = findExisting(conversation)
            if (existing != null) {
                // Copies onto the cached instance, so the same object held by the list and the
                // maps changes in place; a new lastUpdateDate then needs the re-sort that follows.
                copyFields(existing, conversation)
                sortByDate()
            } else {
                Logger.error(CacheTag.tag, "can't update conversation to cache, conversation in map is null")
            }
        }
    }

    /**
     * The jid and conversationFildId are not among the copied fields, so the entry keeps the keys
     * it was indexed under.
     */
    private fun copyFields(target: Conversation, source: Conversation) {
        target.incompleteText = source.incompleteText
        target.backgroundPath = source.backgroundPath
        target.lastMessageId = source.lastMessageId
        target.lastUpdateDate = source.lastUpdateDate
        target.groupId = source.groupId
        target.zangiGroup = source.zangiGroup
        target.zangiMessages = source.zangiMessages
        target.isSystemMessage = source.isSystemMessage
        target.displayEmail = source.displayEmail
        target.isComplete = source.isComplete
        target.isPinned = source.isPinned
        target.pinnedDate = source.pinnedDate
        target.isFromServer = source.isFromServer
        target.isNew = source.isNew
        target.isGroupCall = source.isGroupCall
        target.unreadMsgCount = source.unreadMsgCount
        target.displayDate = source.displayDate
        target.currentMute = source.currentMute
        target.isOutgoingSMS = source.isOutgoingSMS
        target.lastMessage = source.lastMessage
        target.lastMessageSpanable = source.lastMessageSpanable
    }
}
