/*
 * Keeps the t_conversation table and the in-memory ConversationCache in step. On construction one
 * joined query (conversation, group, last message, profile, mute) builds a Conversation per row
 * and loads them into the cache. After that, the list, lookup and count calls read only the cache.
 * Write methods change the row matched by its numeric c_conversation_id or jid, then update, add
 * or remove the matching cache entry, and inserts and full updates link non-group conversations to
 * a contact number with a profile. Most methods catch database exceptions, log them and return
 * false, null or an empty list.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.mute.MuteSetting
import com.zalrebex.zangi.core.services.impl.ConversationCache
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.CoreUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import java.util.ArrayList
import java.util.Date

/**
 * Data access for the t_conversation table.
 * - Reads are served from ConversationCache, which is filled from the database on creation.
 * - Add/update/delete operations write to the database and keep the cache in sync.
 * - Database errors are logged and suppressed rather than thrown.
 */
class ConversationDao(private var context: Context) {

    /**
     * Log tag for every failure logged by this class.
     */
    private val tag: String = ConversationDao::class.java.simpleName
    /**
     * Resolves group records when inserting group conversations and when loading a single row in
     * loadConversationByJid.
     */
    private val groupDao = GroupDao(context)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these
     * constructions happen before the cache-loading block below. The created instances are not
     * kept.
     */
    init {
        MessageDao(context)
        ContactManager(context)
    }

    /**
     * A new array is built on every access. It is used only by loadConversationByJid, whose
     * single-table query has no joins and so reads only these columns.
     */
    private val columns: Array<String>
        get() = arrayOf(
            "c_conversation_id",
            "c_incomplete_text",
            "c_background",
            "c_last_message_id",
            "c_last_update_date",
            "c_group_id",
            "c_conv_pinned",
            "c_conv_pin_date",
            "is_outgoing_sms",
            "c_conversation_jid",
            "c_conversation_email",
            "c_conversation_last_message"
        )

    /**
     * This runs after groupDao and the block above exist. With a null readable database,
     * loadConversations returns an empty list and nothing is cached.
     */
    init {
        // Load all conversations into the cache
        val db = DatabaseHelper.getReadable(context)
        val conversations = loadConversations(db)
        ConversationCache.addAll(conversations)
    }

    /**
     * Served only from the cache; the table is not re-read, so a write shows up here only if it
     * went through the cache.
     */
    val conversations: List<Conversation>
        get() {
            // Return cached conversations instead of querying DB
            return ConversationCache.getConversations()
        }

    val groupsConversations: List<Conversation>
        get() {
            // Return cached group conversations instead of querying DB
            return ConversationCache.getGroupConversations()
        }

    /**
     * LEFT OUTER JOINs keep every conversation row even when it has no group, message, profile or
     * mute match; those columns are then NULL. Each joined row feeds Conversation, ZangiMessage,
     * MuteSetting and the profile from the same cursor position, with the newest
     * c_last_update_date first.
     */
    private fun buildSelectQuery(): String {
        return ("SELECT * FROM t_conversation"
                + getGroupJoinClause()
                + getMessageJoinClause()
                + getProfileJoinClause()
                + getMuteJoinClause()
                + " ORDER BY c_last_update_date DESC ")
    }

    /**
     * Used only by the two insert paths. c_conversation_id is not put, so the database assigns the
     * row id that callers store back. The pin columns are not put, so a new row gets the table's
     * defaults for them. Boolean flags are written as 1 or 0.
     */
    private fun toContentValues(conversation: Conversation): ContentValues {
        val cv = ContentValues()
        cv.put("c_incomplete_text", conversation.getIncompleteText())
        cv.put("c_background", conversation.getBackgroundPath())
        cv.put("c_last_message_id", conversation.getLastMessageId())
        cv.put("c_last_update_date", conversation.getLastUpdateDate())
        cv.put("c_group_id", conversation.getGroupId())
        cv.put("c_conversation_jid", conversation.getConversationJid())
        cv.put("c_conversation_email", conversation.getDisplayEmail())
        // A null preview is stored as an empty string, so these writes never leave the column
        // NULL.
        cv.put("c_conversation_last_message",
            if (conversation.lastMessage != null) conversation.lastMessage
            else "")
        cv.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)
        cv.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
        cv.put("c_conversation_unread_messages_count", conversation.getUnreadMsgCount())
        return cv
    }

    /**
     * Called after a full update and after insertConversation so that the contact number holds the
     * conversation.
     */
    private fun linkToContact(conversation: Conversation) {
        // Link the conversation to its contact number
        attachToContact(conversation)
    }

    /**
     * A null database gives an empty list. If an exception is thrown partway through the cursor,
     * it is logged and the rows collected so far are still returned. The cursor is closed in every
     * case.
     */
    fun loadConversations(db: SQLiteDatabase?): List<Conversation> {
        val result = ArrayList<Conversation>()
        if (db == null) return result
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(buildSelectQuery(), null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val conversation = buildConversation(cursor)
                    // Skip rows that have neither a message nor draft text
                    if (!(conversation.getZangiMessages() == null && conversation.getIncompleteText().isNullOrEmpty())) {
                        result.add(conversation)
                    }
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Writes every stored field, including the pin flag and date that toContentValues leaves out,
     * to the row with this numeric id. The number of rows changed is ignored, so a missing row
     * still yields true. The contact link and cache are updated only after the write; any
     * exception returns false without touching the cache.
     */
    fun updateConversation(conversation: Conversation?): Boolean {
        if (conversation == null) return false
        try {
            val db = DatabaseHelper.getWritable(context)
            val cv = ContentValues()
            cv.put("c_incomplete_text", conversation.getIncompleteText())
            cv.put("c_background", conversation.getBackgroundPath())
            cv.put("c_last_message_id", conversation.getLastMessageId())
            cv.put("c_last_update_date", conversation.getLastUpdateDate())
            cv.put("c_group_id", conversation.getGroupId())
            cv.put("c_conversation_jid", conversation.getConversationJid())
            cv.put("c_conversation_email", conversation.getDisplayEmail())
            cv.put("c_conversation_last_message",
                if (conversation.lastMessage != null) conversation.lastMessage
                else "")
            // SQLiteDatabase binds a Boolean as 1 or 0, the same values updatePinned writes
            // explicitly.
            cv.put("c_conv_pinned", conversation.isPinned)
            cv.put("c_conv_pin_date", conversation.pinnedDate)
            cv.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)
            cv.put("TABLE_CONVERSATION_SERVER", if (conversation.isFromServer) 1 else 0)
            cv.put("c_conversation_unread_messages_count", conversation.getUnreadMsgCount())
            db.update(
                    "t_conversation",
                    cv,
                    "c_conversation_id='" + conversation.getConversationFildId() + "'",
                    null
            )
            linkToContact(conversation)
            ConversationCache.update(conversation)
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
            return false
        }
        // Returns true for any non-null conversation whose update did not throw.
        return true
    }

/**
 * Writes only the unread count. It has no try/catch, so a database exception reaches the caller,
 * and the cache is not updated here.
 */
fun updateUnreadCount(conversation: Conversation) {
    val db = DatabaseHelper.getWritable(context)
    val cv = ContentValues()

    cv.put("c_conversation_unread_messages_count", conversation.unreadMsgCount)

    db.update(
        "t_conversation",
        cv,
        "c_conversation_id='" + conversation.getConversationFildId() + "'",
        null
    )
}

    /**
     * The reply and edit message id columns are written only by this method. The draft, reply and
     * edit fields are saved together, so clearing a draft means passing a conversation whose
     * fields are already cleared.
     */
    fun updateDraftMessages(conversation: Conversation): Boolean {
        return try {
            val db = DatabaseHelper.getWritable(context)
            val cv = ContentValues()
            cv.put("c_incomplete_text", conversation.getIncompleteText())
            cv.put("c_reply_message_id", conversation.replyMessageId)
            cv.put("c_edit_message_id", conversation.editMessageId)
            db.update(
                "t_conversation", cv,
                "c_conversation_id='" + conversation.getConversationFildId() + "'",
                null
            )
            ConversationCache.update(conversation)
            true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
            false
        }
    }

    /**
     * Updates only the preview column of the matched row, then refreshes the cache entry; a null
     * preview becomes an empty string.
     */
    fun updateLastMessage(conversation: Conversation?): Boolean {
        if (conversation == null) return false
        try {
            val db = DatabaseHelper.getWritable(context)
            val cv = ContentValues()
            cv.put("c_conversation_last_message",
                if (conversation.lastMessage != null) conversation.lastMessage
                else "")
            db.update(
                    "t_conversation",
                    cv,
                    "c_conversation_id='" + conversation.getConversationFildId() + "'",
                    null
            )
            ConversationCache.update(conversation)
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
            return false
        }
        return true
    }

    /**
     * Counts from the cache only, so it reflects unread values as far as the cached objects hold
     * them.
     */
    fun countUnreadByJid(jid: String): Int {
        return ConversationCache.getUnreadCount(jid)
    }

    /**
     * Group conversations are skipped. The contact number is looked up by jid and email; if none
     * is found, the conversation creates one itself. The profile is then filled and the
     * conversation is added to that number.
     */
    private fun attachToContact(conv: Conversation) {
        if (conv.isGroup) return
        val num = ZangiEngine.getInstance().contactManager
                .getContactNumber(conv.getConversationJid(), conv.getDisplayEmail())
                ?: conv.createContactNumberForConversationIfNeeded()
        fillProfile(num)
        num.addConversation(conv)
    }

    /**
     * Total comes from the cache, with no database query.
     */
    fun countUnread(): Int {
        return ConversationCache.getTotalUnreadCount()
    }

    /**
     * True only when the cache holds this jid; rows dropped by the load filter do not count.
     */
    fun hasConversation(jid: String): Boolean {
        return ConversationCache.containsJid(jid)
    }

    /**
     * Builds the conversation, its last message and its mute setting from the current joined row.
     * When the preview text is null or empty, the contact manager's cache listener, if one is set,
     * is told the message text, or an empty string when the text is null. Contact linking comes
     * last because it reads profile columns from the same row.
     */
    private fun buildConversation(cursor: Cursor): Conversation {
        val conversation = Conversation(cursor)
        val message = ZangiMessage(cursor)

        // Apply mute
        val currentMute = MuteSetting(cursor)
        conversation.setCurrentMute(currentMute)

        // Attach the last message and display details
        conversation.setZangiMessages(message)
        // A conversation with a group object takes the group path, which checks only the raw jid
        // and sets the date only for a non-null message.
        if (conversation.getZangiGroup() != null) {
            applyGroupMessageDetails(conversation, message)
        } else {
            applyMessageDetails(conversation, message)
        }

        // Fetch missing preview text
        val lastMsg = conversation.getLastMessage()
        if (lastMsg == null || lastMsg.isEmpty()) {
            val contactManager = ZangiEngine.getInstance().contactManager
            val listener = contactManager.getCacheListener()
            listener?.onConversationUpdated(message.getMsg() ?: "", conversation)
        }

        // Attach contact number and profile
        attachContact(cursor, conversation)
        return conversation
    }

    /**
     * Writes to a database supplied by the caller rather than opening one. The pin fields, flags
     * and unread count are not written. addOrUpdate also caches a conversation the cache did not
     * yet hold. Failures are only logged and cannot be seen by the caller.
     */
    fun updateConversationInDb(conversation: Conversation, db: SQLiteDatabase) {
        try {
            val cv = ContentValues()
            cv.put("c_incomplete_text", conversation.getIncompleteText())
            cv.put("c_background", conversation.getBackgroundPath())
            cv.put("c_last_message_id", conversation.getLastMessageId())
            cv.put("c_last_update_date", conversation.getLastUpdateDate())
            cv.put("c_group_id", conversation.getGroupId())
            cv.put("c_conversation_jid", conversation.getConversationJid())
            cv.put("c_conversation_email", conversation.getDisplayEmail())
            cv.put("c_conversation_last_message",
                if (conversation.lastMessage != null) conversation.lastMessage
                else "")
            db.update(
                    "t_conversation",
                    cv,
                    "c_conversation_id='" + conversation.getConversationFildId() + "'",
                    null
            )
            ConversationCache.addOrUpdate(conversation)
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }
    }

    /**
     * The profile is created from the cursor's current row, so this must run while the cursor is
     * still on the row being built.
     */
    private fun bindProfile(cursor: Cursor, number: ContactNumber) {
        val profile = ZangiEngine.getInstance().contactManager.createProfile(cursor)
        number.setProfile(profile)
    }
    
    /**
     * Looks up the contact by getConversationId(), whereas attachToContact uses the jid. Group
     * conversations and an empty id are skipped.
     */
    private fun attachContact(cursor: Cursor, conversation: Conversation) {
        if (conversation.isGroup || conversation.getConversationId() == "") return
        var number = ContactCache.getContactNumber(conversation.getConversationId(),
            conversation.getDisplayEmail())
        // Taken when no cached number exists or its id is null or 0L; for example, a cached number
        // with id 0 is replaced by the one from ContactNumberDao.getOrCreateNumber.
        if (number?.getId() == null || number.getId() == 0L) {
            if (!conversation.isGroup) {
                number = ContactNumberDao.getOrCreateNumber(conversation.getConversationId(), null)
                conversation.createContactNumberForConversationIfNeeded()
            }
        }
        if (number == null) return
        bindProfile(cursor, number)
        number.addConversation(conversation)
    }

    /**
     * Nothing changes when fullNumber is null. Otherwise the number always gets a profile, with an
     * empty Profile() standing in when the profile manager has none.
     */
    private fun fillProfile(number: ContactNumber) {
        val fullNumber = number.fullNumber
        if (fullNumber != null) {
            val profile = ZangiEngine.getInstance().profileManager.getProfile(fullNumber)
            number.setProfile(profile ?: Profile())
        }
    }

    /**
     * Reads the table directly, not the cache, so it also returns jids of rows the load filter
     * dropped, and a jid stored in several rows appears several times. A null database or an
     * exception gives the jids collected so far.
     */
    fun getAllJids(): List<String> {
        val jids = ArrayList<String>()
        var c: Cursor? = null
        try {
            val db = DatabaseHelper.getReadable(context)
            if (db != null) {
                c = db.query(
                    "t_conversation", arrayOf("c_conversation_jid"),
                    null, null, null, null, null
                )
                if (c != null && c.moveToFirst()) {
                    do {
                        jids.add(c.getString(c.getColumnIndex("c_conversation_jid")))
                    } while (c.moveToNext())
                }
            }
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        } finally {
            c?.close()
        }
        return jids
    }

    /**
     * Checks the cache first. Only on a miss is a new conversation built with an empty background
     * and the given from-server flag. For a non-group jid, a contact number whose isZangi is not 1
     * is set to NumberConstants.internalNumber.value and saved to both ContactCache and
     * ContactNumberDao; one already at 1 is left unwritten.
     */
    fun getOrCreateConversation(jid: String, emailChatName: String?, isGroup: Boolean, from: Boolean): Conversation {
        // First try to get from cache
        var conv = ConversationCache.getByJid(jid)
        if (conv == null) {
            // Create new conversation if not found
            conv = Conversation()
            conv.setConversationJid(jid)
            conv.setDisplayEmail(emailChatName)
            conv.setBackgroundPath("")
            conv.setFromServer(from)
            if (!isGroup) {
                val contactNumber = ContactNumberDao.getOrCreateNumber(jid, emailChatName)
                if (contactNumber.isZangi != 1) {
                    contactNumber.isZangi = NumberConstants.internalNumber.value
                    ContactCache.addContactNumber(contactNumber)
                    ContactNumberDao.saveNumber(contactNumber)
                }
            }
            // insertConversation will add to cache after inserting to DB
            insertConversation(conv, isGroup)
        }
        return conv
    }

    /**
     * The outer test is true whenever the inner one is, so the system flag is set exactly when the
     * cleaned jid starts with the fixed digit string, ignoring case. The flag is never cleared
     * here. The display date comes from the message time.
     */
    private fun applyMessageDetails(conversation: Conversation, message: ZangiMessage) {
        // System conversation check
        val cleaned = PhoneUtils.removeServerSuffix(conversation.getConversationJid())
        val num = CoreUtils.toLongOrDefault(cleaned, -1L)
        if (num == -1L || cleaned == null || cleaned.contains("12125550100")) {
            if (cleaned != null && cleaned.startsWith("12125550100", ignoreCase = true)) {
                conversation.setSystemMessage(true)
            }
        }
        conversation.setDisplayDate(Date(message.getTime()))
        conversation.setComplete(true)
    }

    /**
     * A leading plus sign triggers replace, which removes every plus in the jid. A null jid throws
     * NullPointerException at the cache lookup. On a hit, only the draft text is copied onto the
     * cached object, without any database write, and that object is returned instead of the
     * argument.
     */
    fun syncConversation(conversation: Conversation): Conversation {
        var jid = conversation.getConversationJid()
        if (jid != null && jid.startsWith("+")) {
            jid = conversation.getConversationJid()?.replace("+", "")
        }

        val existing = ConversationCache.getByJid(jid!!)
        if (existing != null) {
            existing.setIncompleteText(conversation.getIncompleteText())
            return existing
        } else {
            insertConversation(conversation, conversation.isGroup)
        }
        return conversation
    }

    /**
     * Returns null for a null jid, otherwise whatever the cache holds.
     */
    fun findConversation(jid: String?): Conversation? {
        if (jid == null) return null
        // Lookup from cache
        return ConversationCache.getByJid(jid)
    }

    /**
     * Queries the given database directly with a bound jid, and only the first matching row is
     * used. When no row exists, a blank conversation is inserted through insertConversationInDb,
     * which neither caches it nor links a contact. A null database or a null cursor gives null.
     */
    fun loadConversationByJid(jid: String, isGroup: Boolean, db: SQLiteDatabase?): Conversation? {
        if (db == null) return null
        var conversation: Conversation? = null
        var c: Cursor? = null
        try {
            val whereClause: String = "(c_conversation_jid = ?)"
            c = db.query("t_conversation", columns, whereClause, arrayOf(jid), null, null, null)
            if (c != null) {
                if (c.moveToFirst()) {
                    conversation = Conversation(c)
                    if (conversation.getGroupId() != null) {
                        conversation.setZangiGroup(groupDao.getGroupById(conversation.getGroupId()))
                    }
                } else {
                    conversation = Conversation()
                    conversation.setConversationJid(jid)
                    conversation.setBackgroundPath("")
                    insertConversationInDb(conversation, isGroup, db)
                }
            }
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        } finally {
            c?.close()
        }
        return conversation
    }

    /**
     * Synchronized on this DAO instance, shared with insertConversationInDb. For a group, the
     * group is found by jid so that the row carries its id. SQLiteDatabase.insert returns -1
     * instead of throwing on many failures, and that value is then stored as the id while the
     * conversation is still linked and cached.
     */
    @Synchronized
    fun insertConversation(conv: Conversation?, isGroup: Boolean) {
        if (conv == null) return
        try {
            val db = DatabaseHelper.getWritable(context)
            if (isGroup) {
                conv.setZangiGroup(groupDao.getGroupByJid(conv.getConversationJid()))
                conv.setGroupId(conv.getZangiGroup()?.getFiledId())
            }
            val rowId = db.insert("t_conversation", null, toContentValues(conv))
            conv.setConversationFildId(rowId)
            Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID$rowId")
            linkToContact(conv)
            // No joined mute row exists for a new conversation, so the mute is fetched from the
            // mute manager by jid.
            conv.setCurrentMute(ZangiEngine.getInstance().muteManager.getMute(conv.getConversationJid()))
            // Add to cache after successful DB insert
            ConversationCache.add(conv)
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }
    }

    /**
     * Same insert as insertConversation, but on the caller's database. It does not link a contact,
     * set a mute or touch the cache.
     */
    @Synchronized
    fun insertConversationInDb(conv: Conversation?, isGroup: Boolean, db: SQLiteDatabase) {
        if (conv == null) return
        try {
            if (isGroup) {
                conv.setZangiGroup(groupDao.getGroupByJid(conv.getConversationJid()))
                conv.setGroupId(conv.getZangiGroup()?.getFiledId())
            }
            val rowId = db.insert("t_conversation", null, toContentValues(conv))
            conv.setConversationFildId(rowId)
            Logger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID$rowId")
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }
    }

    /**
     * A null pinned value counts as false. The in-memory flag and the pin date, set to now even
     * when unpinning, change before the write, so they stay changed if the write throws and false
     * is returned.
     */
    fun updatePinned(conv: Conversation?, pinned: Boolean?): Boolean {
        if (conv == null) return false
        conv.setPinned(pinned ?: false)
        conv.setPinnedDate(System.currentTimeMillis())
        return try {
            val db = DatabaseHelper.getWritable(context)
            val cv = ContentValues()
            cv.put("c_conv_pinned", if (pinned == true) 1 else 0)
            cv.put("c_conv_pin_date", conv.getPinnedDate())
            db.update(
                "t_conversation", cv,
                "c_conversation_id='" + conv.getConversationFildId() + "'",
                null
            )
            ConversationCache.update(conv)
            true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
            false
        }
    }

    /**
     * The cache is cleared only after the delete returns; an exception leaves the cached
     * conversations in place.
     */
    fun deleteAllConversations() {
        try {
            val db = DatabaseHelper.getWritable(context)
            db?.delete("t_conversation", null, null)
            ConversationCache.clearAll()
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Checks the raw jid against the same fixed prefix, without removing a server suffix. The
     * display date is set only when a message is present.
     */
    private fun applyGroupMessageDetails(conversation: Conversation, message: ZangiMessage?) {
        // System conversation check
        if (conversation.getConversationJid() != null) {
            if (conversation.getConversationJid().startsWith("12125550100", ignoreCase = true)) {
                conversation.setSystemMessage(true)
            }
        }
        if (message != null) {
            conversation.setDisplayDate(Date(message.getTime()))
        }
        conversation.setComplete(true)

    }

    /**
     * Removes every row with this jid through a bound argument, then drops the cache entry; a null
     * jid does nothing.
     */
    fun deleteConversation(jid: String?) {
        if (jid == null) return
        try {
            val db = DatabaseHelper.getWritable(context)
            db?.delete("t_conversation",
                "c_conversation_jid = ?", arrayOf(jid))
            ConversationCache.removeByJid(jid)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Looked up by numeric row id in the cache only.
     */
    fun findConversationById(id: Long?): Conversation? {
        if (id == null) return null
        return ConversationCache.getById(id)
    }

    /**
     * Like updateConversation but on the caller's database. It does not write the server flag or
     * unread count, and it does not link a contact. Returns true whenever no exception occurs,
     * even if no row matched.
     */
    fun saveConversation(conversation: Conversation?, _db: SQLiteDatabase): Boolean {
        if (conversation == null) return false
        return try {
            val cv = ContentValues()
            cv.put("c_incomplete_text", conversation.getIncompleteText())
            cv.put("c_background", conversation.getBackgroundPath())
            cv.put("c_last_message_id", conversation.getLastMessageId())
            cv.put("c_last_update_date", conversation.getLastUpdateDate())
            cv.put("c_group_id", conversation.getGroupId())
            cv.put("c_conversation_jid", conversation.getConversationJid())
            cv.put("c_conversation_email", conversation.getDisplayEmail())
            cv.put("c_conversation_last_message",
                if (conversation.lastMessage != null) conversation.lastMessage
                else "")
            cv.put("c_conv_pinned", conversation.isPinned)
            cv.put("c_conv_pin_date", conversation.pinnedDate)
            cv.put("is_outgoing_sms", if (conversation.isOutgoingSMS) 1 else 0)
            _db.update(
                "t_conversation", cv,
                "c_conversation_id='" + conversation.getConversationFildId() + "'",
                null
            )
            ConversationCache.update(conversation)
            true
        } catch (e: Exception) {
            Logger.error(tag, e.message)
            false
        }
    }

    /**
     * Returns the ids of every row with this jid in ascending order; for example, rows 4 and 9
     * sharing a jid give [4, 9]. A null jid or database gives an empty list.
     */
    fun getConversationIdsByJid(jid: String?, db: SQLiteDatabase?): List<Long> {
        val ids = ArrayList<Long>()
        if (jid == null) return ids
        var cursor: Cursor? = null
        try {
            if (db != null) {
                val sql = ("SELECT * FROM t_conversation"
                        + " WHERE c_conversation_jid = ?"
                        + " ORDER BY c_conversation_id ASC ")
                cursor = db.rawQuery(sql, arrayOf(jid))
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getLong(cursor.getColumnIndex("c_conversation_id")))
                    } while (cursor.moveToNext())
                }
            }
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        } finally {
            cursor?.close()
        }
        return ids
    }

    private fun getGroupJoinClause(): String {
        // Attaches the group row, if any, through the conversation's stored group id.
        return " LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
    }

    private fun getMessageJoinClause(): String {
        // Attaches the last message row that the conversation's c_last_message_id points to.
        return " LEFT OUTER JOIN message ON c_last_message_id = message_id"
    }

    private fun getMuteJoinClause(): String {
        // A mute row matches when the jid starts with mute_item_strid. SQLite LIKE is
        // case-insensitive for ASCII, and any % or _ inside mute_item_strid acts as a wildcard.
        return " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
    }

    private fun getProfileJoinClause(): String {
        // Attaches the user_profile row whose id equals the conversation jid; bindProfile reads
        // its columns from the joined row.
        return " LEFT OUTER JOIN user_profile ON id = c_conversation_jid"
    }
}
