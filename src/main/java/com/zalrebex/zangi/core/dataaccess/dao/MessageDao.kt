/*
 * Reads and writes message rows through the shared DatabaseHelper handle, or through a handle the
 * caller passes to the WithDb methods and the history reads. Rows become ZangiMessage objects
 * through its cursor constructor. toContentValues writes every column except the row id and the
 * archived flag. Type, status and transfer state are stored and compared as enum names. Full
 * writes go by row id, while the narrow update methods rewrite a few columns of every row with a
 * given msgId and leave the rest of the row as it is.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.util.Calendar

/**
 * Data access for the message table. Lists come oldest first unless said otherwise; a message's
 * conversation is its chat jid (message_chat) and the conversation row id (message_conv_id).
 */
class MessageDao(private val context: Context) {

    private val tag: String = MessageDao::class.java.simpleName

    /**
     * The list uses the enum constants' string form in single quotes, so it matches the stored
     * text only while that form equals name, which toContentValues writes. The same holds for the
     * other inline type lists below.
     */
    private val mediaTypes = "('${MessageType.image}','${MessageType.video}','${MessageType.voice}','${MessageType.file}')"

    /**
     * A passed handle is used as is; otherwise the shared writable handle is fetched on each call.
     */
    private fun db(database: SQLiteDatabase? = null): SQLiteDatabase = database ?: DatabaseHelper.getWritable(context)

    /**
     * message_id breaks ties between messages with the same time, so their order follows the row
     * ids.
     */
    private fun list(where: String?, args: Array<String>?, orderBy: String = "message_time ASC, message_id ASC",
                     limit: String? = null, database: SQLiteDatabase? = null): MutableList<ZangiMessage> =
        db(database).readList(tag, "message", where, args, orderBy, limit) { ZangiMessage(it) }

    /**
     * Without an order, the first row SQLite yields is taken.
     */
    private fun first(where: String, args: Array<String>, orderBy: String? = null): ZangiMessage? =
        db().readFirst(tag, "message", where, args, orderBy) { ZangiMessage(it) }

    /**
     * message_id is left out, so an insert gets a new row id and an update keeps the existing one.
     * message_archived is left out too, so no write here resets it. A null transfer state is
     * stored as NULL.
     */
    private fun toContentValues(message: ZangiMessage): ContentValues {
        val cv = ContentValues()
        cv.put("message_msg_id", message.msgId)
        cv.put("message_conv_id", message.convId)
        cv.put("message_chat", message.chat)
        cv.put("message_from", message.from)
        cv.put("message_email", message.email)
        cv.put("message_text", message.msg)
        cv.put("message_info", message.msgInfo)
        cv.put("message_time", message.time)
        cv.put("message_type", message.messageType.name)
        cv.put("message_conversation_type", message.conversationType.name)
        cv.put("message_incoming", if (message.isIncoming) 1 else 0)
        cv.put("message_status", message.status.name)
        cv.put("message_seen", if (message.isSeen) 1 else 0)
        cv.put("message_transfer_status", message.transferStatus?.name)
        cv.put("message_file_name", message.fileName)
        cv.put("message_file_path", message.filePath)
        cv.put("message_thumb_path", message.thumbPath)
        cv.put("message_image_url", message.imageUrl)
        cv.put("message_file_size", message.fileSize)
        cv.put("message_parent_id", message.parentId)
        cv.put("message_group_ids", message.groupMessagesIds)
        cv.put("message_reply_msg_id", message.replyMessageId)
        cv.put("message_edited", if (message.isEdited) 1 else 0)
        cv.put("message_outgoing_sms", if (message.isOutgoingSMS) 1 else 0)
        cv.put("message_gif", if (message.isGif) 1 else 0)
        return cv
    }

    /**
     * A null msgId updates nothing; otherwise every row with that msgId is changed.
     */
    private fun updateByMsgId(msgId: String?, cv: ContentValues) {
        if (msgId == null) return
        logErrors(tag) { db().update("message", cv, "message_msg_id = ?", arrayOf(msgId)) }
    }

    // reads

    /** The newest message of a conversation that can stand as its last one (not delete, crypt or edit). */
    fun getLastMessage(jid: String?): ZangiMessage? {
        if (jid == null) return null
        // Delete, crypt and edit rows are skipped, so the newest row of any other type is
        // returned, or null if there is none.
        return first("message_chat = ? AND message_type NOT IN ('${MessageType.delete}','${MessageType.crypt}','${MessageType.edit}')",
            arrayOf(jid), "message_time DESC, message_id DESC")
    }

    /** The newest message of a conversation, of any type. */
    fun findMessageByJid(jid: String?): ZangiMessage? {
        if (jid == null) return null
        return first("message_chat = ?", arrayOf(jid), "message_time DESC, message_id DESC")
    }

    /** By msgId; withReply also reads the quoted message. */
    fun getMessageByMsgId(msgId: String?, withReply: Boolean): ZangiMessage? {
        if (msgId == null) return null
        val message = first("message_msg_id = ?", arrayOf(msgId)) ?: return null
        val replyId = message.replyMessageId
        // Only one level is read: the quoted message comes without its own reply, and a reply id
        // with no stored message leaves replyMessage null.
        if (withReply && replyId != null) {
            message.replyMessage = first("message_msg_id = ?", arrayOf(replyId))
        }
        return message
    }

    fun getMessage(msgId: String?): ZangiMessage? = getMessageByMsgId(msgId, true)

    fun getMessageByRowId(id: Long): ZangiMessage? = first("message_id = ?", arrayOf(id.toString()))

    /** Incoming messages the user has not read yet. */
    fun getUnreadMessages(jid: String?): List<ZangiMessage> =
        if (jid == null) emptyList() else list("message_chat = ? AND message_incoming = 1 AND message_seen = 0", arrayOf(jid))

    /**
     * Unread messages with null text give an empty string, so the list has one entry per unread
     * message.
     */
    fun getUnreadMessagesText(jid: String?): List<String> = getUnreadMessages(jid).map { it.msg ?: "" }

    /** Incoming messages the user has read whose seen receipt has not gone out yet. */
    fun getSeenUndeliveredMessages(jid: String?): List<ZangiMessage> =
        if (jid == null) emptyList()
        else list("message_chat = ? AND message_incoming = 1 AND message_seen = 1 AND message_status != ?",
            arrayOf(jid, MessageStatus.seen.name))

    /** Outgoing messages the other side has not read yet. */
    fun getUnrededMessages(jid: String?): List<ZangiMessage> =
        if (jid == null) emptyList()
        else list("message_chat = ? AND message_incoming = 0 AND message_status != ?", arrayOf(jid, MessageStatus.seen.name))

    /** Outgoing messages not yet sent. */
    val pendingMessages: List<ZangiMessage>
        get() = list("message_incoming = 0 AND message_status = ?", arrayOf(MessageStatus.pending.name))

    /**
     * Counted in SQL without reading rows; returns 0 for a null jid or a database error.
     */
    fun getPendingCount(jid: String?): Int =
        if (jid == null) 0
        else db().count(tag, "message", "message_chat = ? AND message_incoming = 0 AND message_status = ?",
            arrayOf(jid, MessageStatus.pending.name))

    /**
     * Selects messages that have a row in live_duration, matched on msgId.
     */
    val messagesWithLiveDuration: List<ZangiMessage>
        get() = list("message_msg_id IN (SELECT live_msg_id FROM live_duration)", null)

    /** Media messages across all conversations. */
    val fileMessages: List<ZangiMessage>
        get() = list("message_type IN $mediaTypes", null)

    /** Outgoing media messages whose file has not been sent completely. */
    val undeliveredFiles: List<ZangiMessage>
        get() = list("message_type IN $mediaTypes AND message_incoming = 0 AND " +
                "(message_transfer_status IS NULL OR message_transfer_status != ?)", arrayOf(MessageTransferStatus.transferDone.name))

    /** Messages whose file transfer failed. */
    val allFailedConversations: List<ZangiMessage>
        get() = list("message_transfer_status IN ('${MessageTransferStatus.transferFailed}'," +
                "'${MessageTransferStatus.transferFaildByEncryption}','${MessageTransferStatus.transferFaildByLowDataUsage}')", null)

    /** Media messages of a conversation; onlyDownloaded keeps those with a local file. */
    fun getConversationFiles(jid: String?, onlyDownloaded: Boolean): List<ZangiMessage> {
        if (jid == null) return emptyList()
        // A downloaded file needs a path that is both non-NULL and non-empty.
        val local = if (onlyDownloaded) " AND message_file_path IS NOT NULL AND message_file_path != ''" else ""
        return list("message_chat = ? AND message_type IN $mediaTypes$local", arrayOf(jid))
    }

    /**
     * A chat's shared items of one tab of the shared media screen: "MEDIA" photos and videos,
     * "FILE" documents (searched by file name), "LINK" messages with a link (searched by text).
     */
    fun getSharedItems(jid: String?, searchKey: String?, tab: String): List<ZangiMessage> {
        if (jid == null) return emptyList()
        // The list is mutable because the search argument may be appended below.
        val args = arrayListOf(jid)
        // Any tab other than MEDIA and FILE is treated as LINK.
        var where = when (tab) {
            "MEDIA" -> "message_chat = ? AND message_type IN ('${MessageType.image}','${MessageType.video}')"
            "FILE" -> "message_chat = ? AND message_type = '${MessageType.file}'"
            else -> "message_chat = ? AND message_msg_id IN (SELECT link_msg_id FROM message_links)"
        }
        // MEDIA ignores the search key. For example, tab FILE with key rep adds message_file_name
        // LIKE '%rep%'.
        if (!searchKey.isNullOrEmpty() && tab != "MEDIA") {
            where += if (tab == "FILE") " AND message_file_name LIKE ?" else " AND message_text LIKE ?"
            args.add("%$searchKey%")
        }
        return list(where, args.toTypedArray())
    }

    fun getMessageCount(jid: String?): Int =
        if (jid == null) 0 else db().count(tag, "message", "message_chat = ?", arrayOf(jid))

    /**
     * True once a group_create row exists for the jid; false for a null jid.
     */
    fun hasCreatedGroupMessage(jid: String?): Boolean =
        jid != null && db().count(tag, "message", "message_chat = ? AND message_type = ?", arrayOf(jid, MessageType.group_create.name)) > 0

    /** A page of a conversation, counted back from the newest: `count` messages after skipping `offset`. */
    fun getMessages(jid: String?, count: Int, offset: Int): List<ZangiMessage> {
        if (jid == null) return emptyList()
        // The limit uses SQLite's "offset,count" form. For example, count 20 with offset 40 reads
        // the 41st to 60th newest messages; asReversed then gives a reversed view of them, oldest
        // first, rather than a copy.
        return list("message_chat = ?", arrayOf(jid), "message_time DESC, message_id DESC", "$offset,$count").asReversed()
    }

    /** The same page, among the messages older than row id `beforeId`. */
    fun getMessages(jid: String?, count: Int, offset: Int, beforeId: Long): List<ZangiMessage> {
        if (jid == null) return emptyList()
        // The cutoff is by row id while the order is by time.
        return list("message_chat = ? AND message_id < ?", arrayOf(jid, beforeId.toString()),
            "message_time DESC, message_id DESC", "$offset,$count").asReversed()
    }

    /**
     * Searches across every conversation, oldest first.
     */
    fun getSearchMessages(searchKey: String?): List<ZangiMessage> =
        if (searchKey == null) emptyList() else list("message_text LIKE ?", arrayOf("%$searchKey%"))

    /** Search in one conversation: text contains the key, sender is the key, or sent on the day the key (millis) falls on. */
    fun getSearchMessages(searchKey: String?, jid: String?, searchBy: MessageFilterType): List<ZangiMessage> {
        if (jid == null) return emptyList()
        // A null key becomes empty, so MESSAGE then matches every non-null text and CONTACTS
        // matches a sender stored as an empty string.
        val key = searchKey ?: ""
        return when (searchBy) {
            MessageFilterType.MESSAGE -> list("message_chat = ? AND message_text LIKE ?", arrayOf(jid, "%$key%"))
            MessageFilterType.CONTACTS -> list("message_chat = ? AND message_from = ?", arrayOf(jid, key))
            MessageFilterType.DATE -> {
                val day = Calendar.getInstance()
                // A key that is not a number gives an empty list.
                day.timeInMillis = key.toLongOrNull() ?: return emptyList()
                // The day starts at midnight in the default time zone. For example, a key on the
                // 31st at 14:30 gives a start at that midnight and an end at the next one, on the
                // 1st, because add rolls over the month.
                day.set(Calendar.HOUR_OF_DAY, 0)
                day.set(Calendar.MINUTE, 0)
                day.set(Calendar.SECOND, 0)
                day.set(Calendar.MILLISECOND, 0)
                val start = day.timeInMillis
                day.add(Calendar.DAY_OF_MONTH, 1)
                list("message_chat = ? AND message_time >= ? AND message_time < ?",
                    arrayOf(jid, start.toString(), day.timeInMillis.toString()))
            }
            MessageFilterType.NONE -> list("message_chat = ?", arrayOf(jid))
        }
    }

    /** Shared media of a conversation, newest first; searchKey filters by file name or text. */
    fun getConversationMedia(jid: String?, searchKey: String?, mediaType: MediaType): List<ZangiMessage> {
        if (jid == null) return emptyList()
        val kind = when (mediaType) {
            MediaType.MEDIA -> "message_type IN ('${MessageType.image}','${MessageType.video}')"
            MediaType.FILE -> "message_type = '${MessageType.file}'"
            MediaType.LINK -> "message_msg_id IN (SELECT link_msg_id FROM message_links)"
        }
        // The one key is bound twice, once to the file name and once to the text.
        val search = if (searchKey.isNullOrEmpty()) "" else " AND (message_file_name LIKE ? OR message_text LIKE ?)"
        val args = if (searchKey.isNullOrEmpty()) arrayOf(jid) else arrayOf(jid, "%$searchKey%", "%$searchKey%")
        // Results come newest first, unlike getSharedItems.
        return list("message_chat = ? AND $kind$search", args, "message_time DESC, message_id DESC")
    }

    /**
     * Reads every row, on the caller's handle when one is passed.
     */
    fun getMessagesHistoryList(database: SQLiteDatabase?): List<ZangiMessage> = list(null, null, database = database)

    fun getMessagesByConvIdVER25(convId: Long, database: SQLiteDatabase?): List<ZangiMessage> =
        list("message_conv_id = ?", arrayOf(convId.toString()), database = database)

    /** msgIds of the messages of one type; `type` is the MessageType ordinal. */
    fun getMegIdListByType(type: Int): List<String> =
        list("message_type = ?", arrayOf(MessageType.values()[type].name)).mapNotNull { it.msgId }

    /**
     * type indexes MessageType.values(), so a value outside that range throws. Messages without a
     * msgId are dropped.
     */
    fun getMegIdListByType(jid: String?, type: Int): List<String> =
        if (jid == null) emptyList()
        else list("message_chat = ? AND message_type = ?", arrayOf(jid, MessageType.values()[type].name)).mapNotNull { it.msgId }

    // writes

    /** Inserts the message and gives it its row id. */
    fun insertMessageWithDb(message: ZangiMessage?, database: SQLiteDatabase?) {
        if (message == null) return
        // insert returns -1 on a failed write, and that value becomes the id; if the insert
        // throws, the id stays as it was.
        logErrors(tag) { message.id = db(database).insert("message", null, toContentValues(message)) }
    }

    fun insertMessage(message: ZangiMessage) = insertMessageWithDb(message, null)

    /** Inserts, or updates the row that already has this msgId. */
    fun saveMessage(message: ZangiMessage) {
        // A message without a msgId is always inserted as new.
        val stored = message.msgId?.let { first("message_msg_id = ?", arrayOf(it)) }
        if (stored == null) {
            insertMessage(message)
        } else {
            // The stored row id is copied so that updateMessage rewrites that row.
            message.id = stored.id
            updateMessage(message)
        }
    }

    fun insertConversationMessageWithDb(conversation: Conversation, message: ZangiMessage, database: SQLiteDatabase?) {
        val cv = toContentValues(message)
        // The conversation's row id and jid replace the message's own values in the row only; the
        // message object keeps its values.
        cv.put("message_conv_id", conversation.conversationFildId)
        cv.put("message_chat", conversation.conversationJid)
        logErrors(tag) { message.id = db(database).insert("message", null, cv) }
    }

    /** Inserts the message into the conversation's rows. */
    fun insertConversationMessage(conversation: Conversation, message: ZangiMessage) =
        insertConversationMessageWithDb(conversation, message, null)

    /** Like insertConversationMessage, but a message already stored under its msgId is updated. */
    fun storeConversationMessage(conversation: Conversation, message: ZangiMessage) {
        val stored = message.msgId?.let { first("message_msg_id = ?", arrayOf(it)) }
        if (stored == null) {
            insertConversationMessage(conversation, message)
        } else {
            message.id = stored.id
            val cv = toContentValues(message)
            cv.put("message_conv_id", conversation.conversationFildId)
            cv.put("message_chat", conversation.conversationJid)
            // Updated by the stored row id, with the same conversation values as on insert.
            logErrors(tag) { db().update("message", cv, "message_id = ?", arrayOf(stored.id.toString())) }
        }
    }

    /** Writes every column of the row with the message's row id. */
    fun updateMessage(message: ZangiMessage?) {
        if (message == null) return
        // Every column is overwritten from the object, so any changes the narrower updates below
        // made to the row are replaced by the object's values.
        logErrors(tag) { db().update("message", toContentValues(message), "message_id = ?", arrayOf(message.id.toString())) }
    }

    fun updateMessageStatus(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply { put("message_status", message.status.name) })
    }

    /** Status, read flag and transfer state together. */
    fun updateMessageState(message: ZangiMessage?) {
        if (message == null) return
        // The three columns change in one update.
        updateByMsgId(message.msgId, ContentValues().apply {
            put("message_status", message.status.name)
            put("message_seen", if (message.isSeen) 1 else 0)
            put("message_transfer_status", message.transferStatus?.name)
        })
    }

    fun markDelivered(message: ZangiMessage?) {
        if (message == null) return
        // The object's status is changed before it is written, so the caller's copy matches the
        // row.
        message.status = MessageStatus.delivery
        updateMessageStatus(message)
    }

    fun updateReadState(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply {
            put("message_seen", if (message.isSeen) 1 else 0)
            put("message_status", message.status.name)
        })
    }

    fun updateMessageSeen(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply { put("message_seen", if (message.isSeen) 1 else 0) })
    }

    fun updateMessageTransfer(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply { put("message_transfer_status", message.transferStatus?.name) })
    }

    fun updateMessageFileInfo(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply {
            // Only the file columns change; the text and status stay as they are.
            put("message_file_name", message.fileName)
            put("message_file_path", message.filePath)
            put("message_thumb_path", message.thumbPath)
            put("message_image_url", message.imageUrl)
            put("message_file_size", message.fileSize)
        })
    }

    fun updateMessageContent(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply {
            put("message_text", message.msg)
            put("message_info", message.msgInfo)
            put("message_edited", if (message.isEdited) 1 else 0)
        })
    }

    /** The grouping of the message: its parent and its grouped children. */
    fun updateMessageDetails(message: ZangiMessage?) {
        if (message == null) return
        updateByMsgId(message.msgId, ContentValues().apply {
            put("message_parent_id", message.parentId)
            put("message_group_ids", message.groupMessagesIds)
        })
    }

    fun updateMessageByMsgId(msgId: String?, text: String?) {
        // Replaces the text in every row with this msgId; message_edited is left unchanged.
        updateByMsgId(msgId, ContentValues().apply { put("message_text", text) })
    }

    fun archiveMessage(message: ZangiMessage?) {
        if (message == null) return
        // Sets the flag to 1. Later full updates leave it in place, because toContentValues has no
        // such column.
        updateByMsgId(message.msgId, ContentValues().apply { put("message_archived", 1) })
    }

    /** Marks every incoming message of the conversation read. */
    fun markMessagesAsRead(jid: String?) {
        if (jid == null) return
        val cv = ContentValues()
        cv.put("message_seen", 1)
        // Only the seen flag changes, not message_status, so these messages show up in
        // getSeenUndeliveredMessages until their status becomes seen.
        logErrors(tag) { db().update("message", cv, "message_chat = ? AND message_incoming = 1", arrayOf(jid)) }
    }

    fun deleteMessage(msgId: String?) {
        if (msgId == null) return
        // Every row with this msgId is deleted; rows in live_duration or message_links under the
        // same id stay.
        logErrors(tag) { db().delete("message", "message_msg_id = ?", arrayOf(msgId)) }
    }

    fun deleteMessageByRowId(id: Long) {
        logErrors(tag) { db().delete("message", "message_id = ?", arrayOf(id.toString())) }
    }

    fun deleteMessagesByJid(jid: String) {
        logErrors(tag) { db().delete("message", "message_chat = ?", arrayOf(jid)) }
    }

    fun deleteAllMessages() {
        logErrors(tag) { db().delete("message", null, null) }
    }
}
