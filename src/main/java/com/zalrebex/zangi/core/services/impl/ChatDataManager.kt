/*
 * Provides one process-wide store for chat data, with each call routed to a database DAO,
 * ContactNumberDao, ContactCache or ConversationCache. Most DAOs are built the first time they are
 * used, from the application context, and then reused. Most methods pass their arguments straight
 * through. Saving a message finds or creates its conversation, stores the message, sets it as the
 * conversation's last message, posts a shared-media event, caches the conversation and stores its
 * URL links. Deleting a message removes its link rows, status rows, local media files and size
 * share, then sets the conversation's last message again.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.End2EndSubscriptionDao
import com.zalrebex.zangi.core.dataaccess.dao.SecurityKeyDAO
import com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao
import com.zalrebex.zangi.core.dataaccess.dao.EmojiUsDao
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.zangi.core.dataaccess.dao.GroupDao
import com.zalrebex.zangi.core.dataaccess.dao.ContactManager
import com.zalrebex.zangi.core.dataaccess.dao.MessageLinkDao
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageStatusDao
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao
import com.zalrebex.zangi.core.dataaccess.dao.MuteDao
import com.zalrebex.zangi.core.dataaccess.dao.RecentDao
import com.zalrebex.zangi.core.dataaccess.dao.SettingsDao
import com.zalrebex.zangi.core.dataaccess.dao.UserProfileDao
import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao
import com.zalrebex.zangi.core.dataaccess.dao.GiphyDao
import com.zalrebex.zangi.core.endtoend.SecurityKey
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo
import com.zalrebex.project.core.configfile.UrlConfigType as ApiMethod
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.MessageConversationType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.mute.MuteSetting
import com.zalrebex.zangi.core.notification.BadgeManager
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.helpers.ContactHelper
import com.zalrebex.zangi.core.utils.helpers.LinkSpanUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.TreeSet

/**
 * As a Kotlin object, a single instance holds every DAO field and the listener for the whole
 * process. It serves both as a BaseService with start and stop and as the MessageStorage
 * implementation.
 */
object ChatDataManager : BaseService(), MessageStorage {

    /**
     * Set by setCacheListener and returned by getCacheListener. saveConversationWithMessage calls
     * its onConversationUpdated when a message moves a conversation's last update date. While it
     * is null, that notification is skipped.
     */
    private var chatManager: ChatCacheListener? = null
    /**
     * The DAO backing fields below all start null. Each is filled the first time its matching
     * getter runs, and that instance is returned on every later call.
     */
    private var contactDao: ContactDao? = null
    private var userProfileDao: UserProfileDao? = null
    private var messageLinkDao: MessageLinkDao? = null
    private var msgStatusDao: MessageStatusDao? = null
    private var messageDao: MessageDao? = null
    private var conversationDao: ConversationDao? = null
    private var groupDao: GroupDao? = null
    private var recentDao: RecentDao? = null
    private var settingsDao: SettingsDao? = null
    private var groupMembersDao: ContactManager? = null
    private var muteDao: MuteDao? = null
    private var giphyDao: GiphyDao? = null
    private var messageInfoDao: MessageInfoDao? = null
    private var conversationSizeDao: ConversationSizeDao? = null
    private var liveDurationDao: LiveDurationDao? = null
    private var securityKeyDao: SecurityKeyDAO? = null
    private var end2EndSubscriptionDao: End2EndSubscriptionDao? = null
    private var virtualNetworkDao: VirtualNetworkDao? = null
    private var emojiUsDao: EmojiUsDao? = null

    private val appDataPath: String = MainApplication.getMainContext().filesDir.parent

    /**
     * Runs once, when the object is first accessed, so BitmapUtils is set up before any storage
     * method runs.
     */
    init {
        BitmapUtils.init()
    }

    // DAOs are created on first use
    private val contactDaoInitial: ContactDao
        get() = contactDao ?: ContactDao(MainApplication.getMainContext()).also { contactDao = it }

    /**
     * This getter checks the field a second time inside synchronized(this), so a caller that
     * waited on the lock reuses the DAO the first caller stored. The other getters below take no
     * lock.
     */
    private val conversationDaoInitial: ConversationDao
        get() = conversationDao ?: synchronized(this) {
            conversationDao ?: ConversationDao(MainApplication.getMainContext()).also { conversationDao = it }
        }

    private val conversationSizeDaoInitial: ConversationSizeDao
        get() = conversationSizeDao ?: ConversationSizeDao(MainApplication.getMainContext()).also {
            conversationSizeDao = it
        }

    private val emojiUsDaoInitial: EmojiUsDao
        get() = emojiUsDao ?: EmojiUsDao(MainApplication.getMainContext()).also { emojiUsDao = it }
    private val end2EndSubscriptionDaoInitial: End2EndSubscriptionDao
        get() = end2EndSubscriptionDao
                ?: End2EndSubscriptionDao(MainApplication.getMainContext()).also { end2EndSubscriptionDao = it }

    private val giphyDaoInitial: GiphyDao
        get() = giphyDao ?: GiphyDao(MainApplication.getMainContext()).also { giphyDao = it }

    private val groupDaoInitial: GroupDao
        get() = groupDao ?: GroupDao(MainApplication.getMainContext()).also { groupDao = it }

    /**
     * Group members are stored through a ContactManager instance. getChatMember, insertChatMember,
     * saveGroupMembers, getGroupMembers and deleteConversation all reach it through this getter.
     */
    private val groupMembersDaoInitial: ContactManager
        get() = groupMembersDao ?: ContactManager(MainApplication.getMainContext()).also { groupMembersDao = it }

    private val messageLinkDaoInitial: MessageLinkDao
        get() = messageLinkDao ?: MessageLinkDao(MainApplication.getMainContext()).also { messageLinkDao = it }

    private val liveDurationDaoInitial: LiveDurationDao
        get() = liveDurationDao ?: LiveDurationDao(MainApplication.getMainContext()).also { liveDurationDao = it }

    private val messageDaoInitial: MessageDao
        get() = messageDao ?: MessageDao(MainApplication.getMainContext()).also { messageDao = it }

    private val messageInfoDaoInitial: MessageInfoDao
        get() = messageInfoDao ?: MessageInfoDao(MainApplication.getMainContext()).also { messageInfoDao = it }

    private val msgStatusDaoInitial: MessageStatusDao
        get() = msgStatusDao ?: MessageStatusDao(MainApplication.getMainContext()).also { msgStatusDao = it }

    private val muteDaoInitial: MuteDao
        get() = muteDao ?: MuteDao(MainApplication.getMainContext()).also { muteDao = it }

    private val recentDaoInitial: RecentDao
        get() = recentDao ?: RecentDao(MainApplication.getMainContext()).also { recentDao = it }

    private val securityKeyDaoInitial: SecurityKeyDAO
        get() = securityKeyDao ?: SecurityKeyDAO(MainApplication.getMainContext()).also { securityKeyDao = it }

    private val settingsDaoInitial: SettingsDao
        get() = settingsDao ?: SettingsDao(MainApplication.getMainContext()).also { settingsDao = it }

    private val userProfileDaoInitial: UserProfileDao
        get() = userProfileDao ?: UserProfileDao(MainApplication.getMainContext()).also { userProfileDao = it }

    private val virtualNetworkDaoInitial: VirtualNetworkDao
        get() = virtualNetworkDao ?: VirtualNetworkDao(MainApplication.getMainContext()).also {
            virtualNetworkDao = it
        }

    override fun getSecurityKey2(number: String?): SecurityKey? {
        return securityKeyDaoInitial.getSecurityKey(number)
    }

    /**
     * deleteMessages and deleteMediaMessage pass a conversation jid here, not a message id, to
     * find the message that should become the conversation's last message. The value goes
     * unchanged to MessageDao.getLastMessage.
     */
    override fun getMessageById(messageId: String?): ZangiMessage? = messageDaoInitial.getLastMessage(messageId)

    override fun getProfiles(number: String?): List<Profile> = userProfileDaoInitial.searchProfileByNumber(number)

    override fun getConversationMessages(jid: String?): List<ZangiMessage> =
        messageDaoInitial.getSeenUndeliveredMessages(jid)

    override fun getAllConversations(): List<Conversation>? = conversationDaoInitial.conversations

    /**
     * The answer comes from the recents table through RecentDao.hasRecent, not from conversation
     * or message rows.
     */
    override fun isFlagged(jid: String?): Boolean = recentDaoInitial.hasRecent(jid)

    override fun getGroupMessages(jid: String?): List<ZangiMessage> =
        messageDaoInitial.getUnreadMessages(jid)

    /**
     * Removes link rows for every message of a jid. deleteConversation uses it, while
     * removeSyncEntry removes links for a single msgId.
     */
    fun deleteMessageLink(jid: String) {
        messageLinkDaoInitial.deleteLinksByJid(jid)
    }

    override fun getUnsentMessages(): List<ZangiMessage> = messageDaoInitial.messagesWithLiveDuration

    override fun getGiphy(id: String?): Giphy? = giphyDaoInitial.getGiphyById(id)

    override fun getConversation(jid: String?): Conversation? = conversationDaoInitial.findConversation(jid)


    /**
     * Removes one message by msgId together with its quoted reply, link rows, status rows, local
     * media files and conversation size share, then sets the conversation's last message again. It
     * returns without doing anything when getLatestMessage finds no row for the id.
     */
    override fun deleteMessages(messageId: String?) {
        val message = getLatestMessage(messageId) ?: return

        // The quoted message of a reply is removed as its own row. Its links and statuses go
        // first, keyed by the quoted message's msgId.
        if (message.replyMessage != null) {
            val replyId = message.replyMessage!!.msgId
            removeSyncEntry(replyId)
            deleteMessageStatuses(replyId)
            messageDaoInitial.deleteMessage(replyId)
        }
        // Link and status rows are keyed by msgId, so they are removed while the message object is
        // still loaded and before its row is deleted.
        removeSyncEntry(messageId)
        deleteMessageStatuses(messageId)
        when (message.messageType) {
            // For a text message, imageUrl is treated as a local file path and that file is
            // removed if it exists.
            MessageType.text -> {
                if (!TextUtils.isEmpty(message.imageUrl)) {
                    val file = File(message.imageUrl!!)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }

            MessageType.voice -> {
                // A voice message can have files in two places. The first is the media folder,
                // named msgId followed directly by fileName, with no separator. For example, msgId
                // a1 and fileName v.m4a give the media folder path plus a1v.m4a. The second is the
                // received folder as msgId plus .m4a for incoming messages, or the stored filePath
                // for outgoing ones.
                var voicePath = FilePaths.getMediaFolder() + message.msgId + message.fileName
                var file = File(voicePath)
                if (file.exists()) {
                    file.delete()
                }
                voicePath = if (message.isIncoming) {
                    FilePaths.getReceivedFolder() + message.msgId + ".m4a"
                } else {
                    // A null filePath is replaced by an empty path, so the File below is never
                    // built from null.
                    message.filePath ?: ""
                }

                file = File(voicePath)
                if (file.exists()) {
                    file.delete()
                }
                // Runs after the files are removed, so the conversation's stored size no longer
                // counts this media. Every media branch here and in deleteMediaMessage ends with
                // this same call, passing false.
                ConversationSize.recalculate(message, false)
            }

            MessageType.video, MessageType.image -> {
                // GIF messages skip local file removal, but their size is still recalculated
                // below.
                if (!message.isGif) {
                    var imagePath = message.thumbPath
                    // The thumbnail is removed for both incoming and outgoing messages. The
                    // full-size image in the received folder, named msgId plus .jpg, is removed
                    // only for incoming messages.
                    var file = File(imagePath)
                    if (file.exists()) {
                        file.delete()
                    }

                    if (message.isIncoming) {
                        imagePath = FilePaths.getReceivedFolder() + message.msgId + ".jpg"
                        file = File(imagePath)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
                ConversationSize.recalculate(message, false)
            }

            // File messages only update the size record; no local file is removed in this branch.
            MessageType.file -> {
                ConversationSize.recalculate(message, false)
            }

            else -> {}
        }

        // a message that belongs to a grouped message is removed from the parent's id list
        if (message.parentId > 0L) {
            // parentId is the row id of the grouped parent message. That row must still exist
            // while parentId is positive, because the !! throws if the lookup returns null.
            val parentMessage = messageDaoInitial.getMessageByRowId(message.parentId)!!

            // Rebuilds groupMessagesIds as id/aspectRatio pairs, each followed by a comma, for
            // every child except this one. For example, ids 5, 7, 9 with ratios 1.0, 0.5, 2.0,
            // when message 7 is deleted, give 5/1.0,9/2.0, as the result. aspectRatioList is read
            // at the same index, so both lists must be the same length.
            val id = StringBuilder()
            if (parentMessage.messagesIdsList != null) {
                for (i in parentMessage.messagesIdsList!!.indices) {
                    if (parentMessage.messagesIdsList!![i] != message.id) {
                        id.append(parentMessage.messagesIdsList!![i].toString()).append("/")
                            .append(parentMessage.aspectRatioList!![i]).append(",")
                    }
                }
            }
            // When the deleted message was the only child, the builder stays empty and the parent
            // keeps its old id list. A new list is written back only when the result is non-empty.
            if (!TextUtils.isEmpty(id)) {
                parentMessage.groupMessagesIds = id.toString()
                messageDaoInitial.updateMessage(parentMessage)
            }
        }
        // The message row is deleted last, after every step that reads its fields or its parent.
        messageDaoInitial.deleteMessage(messageId)

        // A zero convId skips this step. Otherwise, if the deleted message was the conversation's
        // last one, the conversation is saved again with whatever message getMessageById now
        // returns for its jid. When that is null, saveConversationWithMessage sets lastMessageId
        // to 0.
        if (message.convId != 0L) {
            val con = getConversationById(message.convId)
            if (con != null && message.id == con.lastMessageId) {
                val lastMessage = getMessageById(con.conversationJid!!)
                saveConversationWithMessage(con, lastMessage, null)
            }
        }
    }

    override fun getMessagesWithStatus(jid: String?): List<ZangiMessage> =
        messageDaoInitial.getUnrededMessages(jid)

    /**
     * Removes every message row in one DAO call. cleanupLinks calls it after emptying the other
     * chat tables.
     */
    fun clearMessages() {
        messageDaoInitial.deleteAllMessages()
    }

    override fun getLastMessage(jid: String?): ZangiMessage? = messageDaoInitial.findMessageByJid(jid)

    override fun getPendingMessages(searchKey: String?): List<ZangiMessage> =
        messageDaoInitial.getSearchMessages(searchKey)

    override fun getUserSubscription(jid: String?): UserSubscription? {
        return end2EndSubscriptionDaoInitial.getUserSubscription(jid)
    }

    /**
     * Release here only empties the virtual network table; the DAO fields and the listener stay
     * set.
     */
    override fun release() {
        virtualNetworkDaoInitial.deleteAllNetworks()
    }

    override fun getTotalMessageCount(): Int = contactDaoInitial.getContactsCount()

    override fun getContact(jid: String?): Contact? = contactDaoInitial.getContact(jid)

    override fun optimize() {
        recentDaoInitial.deleteAllRecents()
    }

    override fun deleteContact(jid: String?) {
        giphyDaoInitial.deleteGiphyById(jid)
    }

    override fun vacuum() {
        contactDaoInitial.deleteAllContacts()
    }

    override fun getGroup(jid: String?): ZangiGroup? = groupDaoInitial.getGroup(jid)

    override fun clearCache() {
        contactDaoInitial.resetContacts()
    }

    override fun getGiphys(): ArrayList<Giphy>? = giphyDaoInitial.allGiphys
    /**
     * Replaces any earlier listener, since only one is held. saveConversationWithMessage reads it
     * on each call, so a new listener takes effect at once.
     */
    override fun setCacheListener(manager: ChatCacheListener) {
        chatManager = manager
    }

    override fun getAllContactsSorted(): List<Contact>? = contactDaoInitial.getAllContactsSorted()

    override fun updateContact(contact: Contact?) {
        contact ?: return
        contactDaoInitial.updateContact(contact)
    }

    /**
     * Empties the links, conversations, conversation sizes and groups tables, then all messages.
     * Contacts, statuses, recents, mutes, settings and profiles are left unchanged here.
     */
    override fun cleanupLinks() {
        messageLinkDaoInitial.deleteAllLinks()
        conversationDaoInitial.deleteAllConversations()
        conversationSizeDaoInitial.deleteAllSizes()
        groupDaoInitial.deleteAllGroups()

        clearMessages()
    }

    override fun getAllProfiles(): List<Profile> = userProfileDaoInitial.unfinishedProfiles

    override fun getCacheListener(): ChatCacheListener? = chatManager

    override fun getGroupById(groupId: Long): ZangiGroup? = groupDaoInitial.getGroupById(groupId)

    override fun deleteSecurityKey(key: String?) {
        Logger.info(LogTags.getTag(), "END2END -> deleteSecurityKey of user " + key)
        securityKeyDaoInitial.deleteSecurityKey(key)
    }

    override fun getRecentById(id: Long): RecentEntry? = recentDaoInitial.getRecentById(id)

    override fun getPendingCount(jid: String?): Int = messageDaoInitial.getPendingCount(jid)

    override fun deleteMessageRow(message: ZangiMessage?) {
        messageDaoInitial.updateMessage(message)
    }

    override fun getAllContacts(): List<Contact>? = contactDaoInitial.getAllContacts()

    /**
     * ContactNumberDao is called statically, so unlike the other DAOs it has no field or getter in
     * this object.
     */
    override fun clearAll() {
        ContactNumberDao.deleteAllNumbers()
    }

    /**
     * Marks every message of the jid as read, then sets that conversation's unread count to 0 and
     * refreshes badges through setUnreadMessageCount. If no conversation is found for the jid,
     * that method only logs a warning.
     */
    override fun purgeJid(jid: String?) {
        messageDaoInitial.markMessagesAsRead(jid)
        setUnreadMessageCount(0, conversationDaoInitial.findConversation(jid))
    }

    override fun getRecentList(): List<RecentEntry> = recentDaoInitial.recentMissedHistory

    override fun getConversationFiles(jid: String?, onlyDownloaded: Boolean): List<ZangiMessage> =
        messageDaoInitial.getConversationFiles(jid, onlyDownloaded)

    /**
     * The tab enum reaches the DAO as its name string, so renaming an enum constant changes the
     * value the DAO receives.
     */
    override fun getConversationFiles(jid: String?, searchKey: String?, tab: com.zalrebex.project.core.enums.SharedMediaTypes): List<ZangiMessage> =
        messageDaoInitial.getSharedItems(jid, searchKey, tab.name)

    override fun getContacts(): List<Contact> = contactDaoInitial.getContacts()

    override fun getRecentItems(): List<RecentEntry> = recentDaoInitial.recentHistory

    /**
     * A null jid returns false without a query; any other jid gets the result of
     * ConversationDao.hasConversation.
     */
    override fun isBlocked(jid: String?): Boolean {
        if (jid == null) {
            return false
        }
        return conversationDaoInitial.hasConversation(jid)
    }

    override fun storeConversation(conversation: Conversation?) {
        conversation?.let {
            conversationDaoInitial.updateConversation(it)
        }
    }

    override fun getUnreadCountForJid(jid: String?): Int =
        userProfileDaoInitial.getProfileStatus(jid)

    override fun getMessageList(): List<ZangiMessage> =
        messageDaoInitial.undeliveredFiles

    override fun getConversationSize(jid: String?): ConversationSize? {
        return conversationSizeDaoInitial.getConversationSize(jid)
    }

    /**
     * The lookup uses the conversation's jid, so a null conversation passes a null jid to
     * findConversation.
     */
    override fun isConversationCached(conversation: Conversation?): Boolean {
        return conversationDaoInitial.findConversation(conversation?.conversationJid) != null
    }

    /**
     * Reads from the in-memory ContactCache rather than the contacts table.
     */
    override fun getContactByJid(jid: String?): Contact? {
        return ContactCache.getContactByIdentifier(jid)
    }

    override fun getUnreadMessages(): List<ZangiMessage> {
        return messageDaoInitial.allFailedConversations
    }

    override fun getRecentItem(number: String): RecentEntry? {
        return recentDaoInitial.getLastRecentByNumber(number)
    }

    override fun getContactNumber(number: String?, email: String?): ContactNumber? {
        return ContactNumberDao.findNumber(number, email)
    }

    override fun getJidsForGroup(searchKey: String?): List<String> {
        return emojiUsDaoInitial.getSearchCodes(searchKey)
    }

    /**
     * Stores one MessageLink for each URL span found in the message text. Each image name is msgId
     * followed by the span index, so msgId m9 with two URLs gives m90 and m91. When getUrlSpans
     * returns null, nothing is stored.
     */
    override fun saveMessageLinks(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        val spans = LinkSpanUtils.getUrlSpans(message.msg)
        if (spans != null) {
            for (i in spans.indices) {
                val span = spans[i]
                val link = MessageLink(message.msgId, span.url)
                link.imageName = message.msgId + i
                insertMessageLink(link)
            }
        }
    }

    override fun getVirtualNetworks(): List<VirtualNetwork> = virtualNetworkDaoInitial.getVirtualNetworks()

    /**
     * Stores an incoming or outgoing message and keeps its conversation in step. It finds or
     * creates the conversation for message.chat and stores the message through
     * storeConversationMessage. It then copies the conversation row id into convId, sets the last
     * message, posts shared-media events, caches the conversation and saves links. A null message
     * or a null chat does nothing.
     */
    override fun saveMessage(message: ZangiMessage?) {
        // isGroup is worked out before the null check. With a null message, the safe call gives
        // null and the comparison is simply false.
        val isGroup = message?.conversationType == MessageConversationType.GROUP_CHAT
        val chat = message?.chat
        if (message == null || chat == null) {
            return
        }
        // Only the exact msgInfo value NOTIFICATION marks the conversation lookup as a
        // notification.
        val isNotification = message.msgInfo != null && message.msgInfo == "NOTIFICATION"
        val conversation = conversationDaoInitial.getOrCreateConversation(chat, message.email, isGroup, isNotification)
        if (conversation != null) {
            conversation.isOutgoingSMS = message.isOutgoingSMS
            messageDaoInitial.storeConversationMessage(conversation, message)
            // convId is filled from the conversation only after the message is stored.
            // deleteMessages and deleteMediaMessage later use it to find the conversation.
            message.convId = conversation.conversationFildId
            // delete, crypt and edit messages never become the conversation's last message.
            // saveConversationWithMessage would also ignore crypt messages on its own.
            if (message.messageType != MessageType.delete && message.messageType != MessageType.crypt
                && message.messageType != MessageType.edit) {
                saveConversationWithMessage(conversation, message, null)
            }
            notifySharedMedia(message, conversation)
            // The conversation is added to ConversationCache only when no entry exists for the
            // chat jid, so an existing cached instance is kept.
            if (ConversationCache.getByJid(chat) == null) {
                ConversationCache.add(conversation)
            }
            saveMessageLinks(message)
        }
    }

    // media messages and text messages with links are announced to the shared media screens
    private fun notifySharedMedia(message: ZangiMessage, conversation: Conversation) {
        val type = message.messageType
        // Files, images and videos always post the event. A text message posts only when it has a
        // zangiMessageInfo whose hasLink is not 0, and every other type returns here. For example,
        // a text with hasLink 1 posts, while a text with no info does not.
        if (type != MessageType.file && type != MessageType.image && type != MessageType.video) {
            if (type != MessageType.text || message.zangiMessageInfo == null) {
                return
            }
            val zangiMessageInfo = message.zangiMessageInfo
            if (zangiMessageInfo != null && zangiMessageInfo.hasLink == 0) {
                return
            }
        }
        // The event carries only the conversation jid, as an Intent extra named conversationJid.
        val intent = Intent()
        intent.putExtra("conversationJid", conversation.conversationJid)
        EventBus.post(EventBus.EventType.INCOMING_SHARED_MEDIA_MESSAGE, intent)
    }

    override fun deleteGroup(jid: String?) {
        groupDaoInitial.deleteGroup(jid)
    }

    override fun getContactList(): List<Contact>? = contactDaoInitial.getContactList()

    override fun getConversationsCount(): Int = conversationDaoInitial.conversations.size

    /**
     * Compares the current username with the one saved under the config key. When they differ, the
     * badge count is reset to 0 and the new username is saved. START_FLAG is set to false in both
     * branches, and the method always returns true.
     */
    override fun start(): Boolean {
        val username = PhoneUtils.getUsername("")
        if (username != getConfigService().getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")) {
            BadgeManager.setBadgeCount(0)
            getConfigService().putBoolean(AppConstants.START_FLAG, false, true)
            getConfigService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", username, true)
        } else {
            getConfigService().putBoolean(AppConstants.START_FLAG, false, true)
        }
        Logger.info(LogTags.getTag(), "starting...")
        return true
    }

    /**
     * Closes the shared DatabaseHelper and then calls resetDatabase. The second getInstance call
     * uses !! because the first one already returned non-null. The DAO fields here are not
     * cleared, and the method always returns true.
     */
    override fun stop(): Boolean {
        Logger.info(LogTags.getTag(), "stopping...")
        if (DatabaseHelper.getInstance(getContext()) != null) {
            val helper = DatabaseHelper.getInstance(getContext())!!
            helper.close()
            DatabaseHelper.resetDatabase()
        }
        return true
    }

    override fun getRecent(number: String?): RecentEntry? = recentDaoInitial.getRecent(number)

    override fun updateMessageState(message: ZangiMessage?) {
        messageDaoInitial.updateMessageState(message)
    }

    /**
     * Removes status rows for every message of a jid; deleteConversation uses it.
     */
    fun deleteConversationStatuses(jid: String) {
        msgStatusDaoInitial.deleteStatusesByJid(jid)
    }

    override fun getPendingMessageList(): List<ZangiMessage> = messageDaoInitial.pendingMessages

    /**
     * Removes every message row of one jid; deleteConversation calls it before deleting the
     * conversation row.
     */
    fun clearMessagesForJid(jid: String) {
        messageDaoInitial.deleteMessagesByJid(jid)
    }

    override fun getMute(jid: String?): MuteSetting? = muteDaoInitial.getMute(jid)

    /**
     * Removes status rows for a single msgId. deleteMessages and deleteMediaMessage call it for
     * each message, and deleteMessages also calls it for the quoted reply.
     */
    fun deleteMessageStatuses(msgId: String?) {
        msgStatusDaoInitial.deleteStatuses(msgId)
    }

    override fun clearGroups() {
        groupDaoInitial.clearGroups()
    }

    override fun getNumberContacts(): List<Contact>? = contactDaoInitial.getNumberContacts()

    override fun getVisibleContacts(): List<Contact>? = contactDaoInitial.getVisibleContacts()

    /**
     * Filters the in-memory ContactCache, not the database, keeping only contacts marked as
     * favorite.
     */
    override fun getFavoriteContacts(): List<Contact> = ContactCache.getAllContacts().filter { it.isFavorite }

    override fun getZangiContacts(): List<Contact> = ContactCache.getZangiContacts()

    override fun getConversationJids(): List<String>? = conversationDaoInitial.getAllJids()

    override fun getAllMutes(): List<MuteSetting> = muteDaoInitial.allMutes

    override fun insertGroup(group: ZangiGroup?): Boolean = groupDaoInitial.insertGroup(group)

    override fun resetContactNumber(number: ContactNumber?) {
        if (number == null) {
            return
        }
        ContactNumberDao.unlinkContact(number, null)
    }

    /**
     * Nothing is deleted unless findNumber finds a row; deleteIfUnused then decides whether that
     * row is removed.
     */
    override fun deleteContactNumber(number: String?, email: String?) {
        ContactNumberDao.findNumber(number, email)?.let { ContactNumberDao.deleteIfUnused(it) }
    }

    override fun searchContacts(query: String?, limit: Int): List<Contact>? =
        contactDaoInitial.searchContacts(query, limit)

    /**
     * replace removes every plus sign, not only the leading one. For example, +12+34 becomes 1234
     * before the lookup. A null number is passed through as null.
     */
    override fun findContactNumber(number: String?, email: String?): ContactNumber? {
        var normalized = number
        if (normalized != null && normalized.startsWith("+")) {
            normalized = normalized.replace("+", "")
        }
        return ContactNumberDao.findNumber(normalized, email)
    }

    override fun getConversationById(id: Long): Conversation? = conversationDaoInitial.findConversationById(id)

    override fun updateMessageDetails(message: ZangiMessage?) {
        messageDaoInitial.updateMessageDetails(message)
    }

    override fun markDelivered(message: ZangiMessage?) {
        messageDaoInitial.markDelivered(message)
    }

    override fun getChatMember(jid: String?): ChatMember? = groupMembersDaoInitial.getGroupMember(jid)

    override fun updateReadState(message: ZangiMessage?) {
        messageDaoInitial.updateReadState(message)
    }

    /**
     * A null jid returns null. Any other jid goes through getOrCreateConversation with no email,
     * isGroup true and isNotification false. The !! throws if the DAO returns null.
     */
    override fun getConversationByJid(jid: String?): Conversation? {
        jid ?: return null
        return conversationDaoInitial.getOrCreateConversation(jid, null, true, false)!!
    }

    override fun getMessageCount(jid: String?): Int =
        messageDaoInitial.getMessageCount(jid)

    /**
     * Follows the same steps as saveMessage, but stores through insertConversationMessage and
     * returns the conversation. A null message or a null chat returns null.
     */
    override fun insertMessage(message: ZangiMessage?): Conversation? {
        val isGroup = message?.conversationType == MessageConversationType.GROUP_CHAT
        val chat = message?.chat
        if (message == null || chat == null) {
            return null
        }
        val isNotification = message.msgInfo != null && message.msgInfo == "NOTIFICATION"
        val conversation = conversationDaoInitial.getOrCreateConversation(chat, message.email, isGroup, isNotification)
        if (conversation != null) {
            conversation.isOutgoingSMS = message.isOutgoingSMS
            messageDaoInitial.insertConversationMessage(conversation, message)
            message.convId = conversation.conversationFildId
            if (message.messageType != MessageType.delete && message.messageType != MessageType.crypt
                && message.messageType != MessageType.edit) {
                saveConversationWithMessage(conversation, message, null)
            }
            notifySharedMedia(message, conversation)
            if (ConversationCache.getByJid(chat) == null) {
                ConversationCache.add(conversation)
            }
            saveMessageLinks(message)
        }
        return conversation!!
    }

    // Downloads a static map image for a location message; msgInfo holds the two coordinates separated by '*'
    override fun downloadMapImage(message: ZangiMessage?): Boolean {
        if (message == null) {
            return false
        }
        // The image is stored in the media folder as msgId plus .png. If that file already exists,
        // the method returns false without any network call.
        val imagePath = FilePaths.getMediaFolder() + message.msgId + ".png"
        val file = File(imagePath)
        if (file.exists()) {
            return false
        }
        try {
            val msgInfo = message.msgInfo
            // Splits msgInfo at its first asterisk: 40.1*44.5 gives latitude 40.1 and longitude
            // 44.5. If msgInfo has no asterisk, indexOf returns -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException. That exception is not caught by the IOException
            // handlers below.
            val latitude = if (msgInfo != null) msgInfo.substring(0, msgInfo.indexOf("*")) else null
            val longitude = if (msgInfo != null) msgInfo.substring(msgInfo.indexOf("*") + 1) else null
            // The map image service is reached at the server's host (the server replacement here).
            val server = ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal)
            // Cuts the server URL at its last slash and appends the static map path, so a/b/c
            // becomes a/b followed by /maps/api/staticmap. Zoom 19 and the size from
            // PhoneUtils.getMapImageSize are fixed parts of the query.
            val url = server.substring(0, server.lastIndexOf('/')) + "/maps/api/staticmap?markers=" + latitude + "," + longitude +
                    "&zoom=19&size=" + PhoneUtils.getMapImageSize(MainApplication.getMainContext()) + "&sensor=false&key=" +
                    ZangiWrapper.getUrlByType(ApiMethod.GOOGLE_MAP_KAY.ordinal)
            val connection = URL(url).openConnection()
            val stream = ByteArrayOutputStream()
            // Reads the whole response into memory in chunks of 16384 bytes until read returns -1.
            // use closes the input stream even when a read throws.
            val buffer = ByteArray(16384)
            connection.getInputStream().use { input ->
                while (true) {
                    val read = input.read(buffer, 0, 16384)
                    if (read == -1) {
                        break
                    }
                    stream.write(buffer, 0, read)
                }
            }
            stream.flush()
            // The file is created only after the full download has succeeded, so a failed transfer
            // leaves no file. A failed write deletes the partial file and rethrows to the outer
            // handlers, which log the error and return false.
            file.createNewFile()
            try {
                FileOutputStream(imagePath).use { output -> output.write(stream.toByteArray()) }
            } catch (e: IOException) {
                file.delete()
                throw e
            }
            return true
        } catch (e: FileNotFoundException) {
            Logger.error(LogTags.getTag(), e.message)
            return false
        } catch (e: IOException) {
            Logger.error(LogTags.getTag(), e.message)
            return false
        }
    }

    override fun getNumbersForJid(jid: String?): List<String> {
        return messageDaoInitial.getUnreadMessagesText(jid)
    }

    override fun updateMessageTransfer(message: ZangiMessage?) {
        messageDaoInitial.updateMessageTransfer(message)
    }

    override fun updateMessageSeen(message: ZangiMessage?) {
        messageDaoInitial.updateMessageSeen(message)
    }

    override fun getConversationList(): List<Conversation>? = conversationDaoInitial.groupsConversations

    override fun getFileMessages(): List<ZangiMessage> = messageDaoInitial.fileMessages

    override fun hasCreatedGroupMessage(jid: String?): Boolean {
        Logger.debug(LogTags.getTag(), "!!!!!hasCreatedGroupMessage jid = " + jid)
        return messageDaoInitial.hasCreatedGroupMessage(jid)
    }

    /**
     * Removes link rows by msgId. deleteMessages and deleteMediaMessage call it first for each
     * message, and deleteMessages also calls it for the quoted reply.
     */
    override fun removeSyncEntry(msgId: String?) {
        messageLinkDaoInitial.deleteLinks(msgId)
    }

    override fun updateRecentStatus(status: Int, number: String?) {
        recentDaoInitial.updateRecentStatus(status, number)
    }

    override fun updateMessageInfo(info: ZangiMessageInfo?) {
        messageInfoDaoInitial.updateInfo(info)
    }

    /**
     * A null email skips the update. A null number is replaced by an empty string before
     * setEngineVersion is called.
     */
    override fun updateContactNumberInfo(number: String?, email: String?, value: String?) {
        if (email == null) {
            return
        }
        ContactNumberDao.setEngineVersion(value, number ?: "", email)
    }

    override fun updateMessageByMsgId(msgId: String?, value: String?) {
        messageDaoInitial.updateMessageByMsgId(msgId, value)
    }

    override fun getMessageByMsgId(msgId: String?, flag: Boolean): ZangiMessage? =
        messageDaoInitial.getMessageByMsgId(msgId, flag)

    override fun deleteSetting(key: String?) {
        settingsDaoInitial.deleteSetting(key)
    }

    override fun getStatusInfo(msgId: String?, status: String?): MessageStatusInfo? {
        return msgStatusDaoInitial.getStatusInfo(msgId, status)
    }

    override fun archiveMessage(message: ZangiMessage?) {
        messageDaoInitial.archiveMessage(message)
    }

    override fun updateRecent(id: Long, value: String?) {
        recentDaoInitial.updateRecent(id, value)
    }

    override fun deleteRecents(number: String?) {
        recentDaoInitial.deleteRecentsByNumber(number)
    }

    override fun insertContactNumber(number: ContactNumber?) {
        ContactNumberDao.saveNumber(number)
    }

    /**
     * A null jid returns 0 without a query.
     */
    override fun getUnreadCount(jid: String?): Int {
        if (jid == null) {
            return 0
        }
        return conversationDaoInitial.countUnreadByJid(jid)
    }

    override fun insertConversation(conversation: Conversation?): Conversation? {
        if (conversation == null) {
            return null
        }
        return conversationDaoInitial.syncConversation(conversation)
    }

    override fun isConversationActive(conversation: Conversation?): Boolean {
        if (conversation == null) {
            return false
        }
        return conversationDaoInitial.saveConversation(conversation, DatabaseHelper.getDatabase(getContext()))
    }

    override fun getJidsLimited(type: Int): List<String> {
        return messageDaoInitial.getMegIdListByType(type)
    }

    override fun updateRecentTime(id: Long, time: Long) {
        recentDaoInitial.updateRecentTime(id, time)
    }

    /**
     * Works as an upsert: it reads the key first, then updates an existing row or inserts a new
     * one. The read and the write are separate DAO calls.
     */
    override fun putSetting(key: String?, value: String?) {
        if (settingsDaoInitial.getSetting(key) != null) {
            settingsDaoInitial.updateSetting(key, value)
        } else {
            settingsDaoInitial.insertSetting(key, value)
        }
    }

    override fun updateMessageStatus(message: ZangiMessage?) {
        messageDaoInitial.updateMessageStatus(message)
    }

    /**
     * Stores the message row and its links only. Unlike saveMessage, it leaves the conversation,
     * ConversationCache and events unchanged.
     */
    override fun addMessage(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        messageDaoInitial.insertMessage(message)
        saveMessageLinks(message)
    }

    override fun updateMessageFileInfo(message: ZangiMessage?) {
        messageDaoInitial.updateMessageFileInfo(message)
    }

    override fun getFilteredContacts(filterType: ContactFilterType): TreeSet<Contact>? {
        return contactDaoInitial.getFilteredContacts(filterType)
    }

    override fun getMessageLink(msgId: String?): MessageLink? = messageLinkDaoInitial.getLink(msgId)

    /**
     * Only a positive parsed value replaces the default. For example, 250 gives 250, while 0, -5,
     * abc or a missing key all give defaultValue. A missing key fails on the !! and is caught.
     */
    override fun getLongSetting(key: String?, defaultValue: Long): Long {
        var result = defaultValue
        try {
            val value = settingsDaoInitial.getSetting(key)
            val parsed = value!!.toLong()
            if (parsed > 0L) {
                result = parsed
            }
        } catch (e: Exception) {
            // a missing or invalid value keeps the default
        }
        return result
    }

    override fun getLatestMessage(msgId: String?): ZangiMessage? = messageDaoInitial.getMessage(msgId)

    override fun saveContactNumber(number: ContactNumber?) {
        contactDaoInitial.updateContactNumber(number)
    }

    override fun getProfile(number: String?): Profile? = userProfileDaoInitial.getProfile(number)

    /**
     * A null conversation returns before the DAO call, through the elvis return.
     */
    override fun updateConversationDetails(conversation: Conversation?) {
        conversationDaoInitial.updateDraftMessages(conversation ?: return)
    }

    override fun updateContactNumber(contactNumber: ContactNumber, contact: Contact?) {
        ContactNumberDao.saveNumber(contactNumber)
    }

    /**
     * The stored text is parsed with String.toBoolean, so only true, in any letter case, gives
     * true. Any other stored text, such as yes or 1, gives false rather than the default. The
     * default is used only when getSetting returns null.
     */
    override fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean {
        val value = settingsDaoInitial.getSetting(key)
        if (value != null) {
            return value.toBoolean()
        }
        return defaultValue
    }

    override fun updateGroup(group: ZangiGroup?): Boolean {
        return if (group == null) false else groupDaoInitial.updateGroup(group)
    }

    override fun setContactStatus(contact: Contact?, status: Int) {
        contactDaoInitial.setContactStatus(contact, status)
    }

    override fun updateConversationFlag(conversation: Conversation?, value: Boolean): Boolean {
        return conversationDaoInitial.updatePinned(conversation, value)
    }

    /**
     * Removes the contact through ContactHelper first, wrapped in a one-item list, then deletes it
     * from the contacts table.
     */
    override fun removeContact(contact: Contact?) {
        if (contact == null) {
            return
        }
        val list = ArrayList<Contact>()
        list.add(contact)
        ContactHelper.removeContacts(list)
        contactDaoInitial.deleteContact(contact)
    }

    override fun updateProfile(profile: Profile?, number: String?) {
        userProfileDaoInitial.updateProfile(profile, number)
    }

    override fun deleteProfile(number: String?) {
        userProfileDaoInitial.deleteProfile(number)
    }

    /**
     * Works like deleteMessages, with three differences. It returns early for GIF messages, it has
     * no text-image or reply handling, and it also deletes the grouped child messages listed in
     * messagesIdsList.
     */
    override fun deleteMediaMessage(msgId: String?, flag: Boolean) {
        val message = getLatestMessage(msgId)
        // A GIF returns before any step runs, so its links, statuses and row all stay in place.
        if (message == null || message.isGif) {
            return
        }
        removeSyncEntry(msgId)
        deleteMessageStatuses(msgId)
        when (message.messageType) {
            MessageType.voice -> {
                val voicePath = FilePaths.getMediaFolder() + message.msgId + message.fileName
                val file = File(voicePath)
                if (file.exists()) {
                    file.delete()
                }
                val localPath = if (message.isIncoming) {
                    FilePaths.getReceivedFolder() + message.msgId + ".m4a"
                } else {
                    message.filePath ?: ""
                }
                val localFile = File(localPath)
                if (localFile.exists()) {
                    localFile.delete()
                }
                ConversationSize.recalculate(message, false)
            }

            MessageType.video, MessageType.image -> {
                val file = File(message.thumbPath)
                if (file.exists()) {
                    file.delete()
                }
                if (message.isIncoming) {
                    val imagePath = FilePaths.getReceivedFolder() + message.msgId + ".jpg"
                    val imageFile = File(imagePath)
                    if (imageFile.exists()) {
                        imageFile.delete()
                    }
                }
                ConversationSize.recalculate(message, false)
            }

            MessageType.file -> {
                ConversationSize.recalculate(message, false)
            }

            else -> {}
        }
        // A grouped message has each child row and its files removed through the storage service's
        // deleteGroupedMessages before its own row is deleted.
        if (message.messagesIdsList != null) {
            if (!message.messagesIdsList!!.isEmpty()) {
                val storage = getStorageService()
                storage.deleteGroupedMessages(message, message.messagesIdsList!!)
            }
        }
        messageDaoInitial.deleteMessage(msgId)
        // The conversation is looked up without first checking convId. If the deleted message was
        // the conversation's last one, the conversation is saved again with the jid's current
        // latest message.
        val con = getConversationById(message.convId)
        if (con != null && message.id == con.lastMessageId) {
            val lastMessage = getMessageById(con.conversationJid!!)
            saveConversationWithMessage(con, lastMessage, null)
        }
    }

    /**
     * Writes a message and sets it as its conversation's last message, using the given database
     * handle. A null message returns at once, and message.chat must be non-null because of the !!.
     * If loadConversationByJid returns null, nothing is stored. No cache, event or link step runs
     * here.
     */
    override fun saveMessageWithDb(message: ZangiMessage?, database: SQLiteDatabase?) {
        if (message == null) {
            return
        }
        val isGroup = message.isGroup
        val chat = message.chat!!
        val conversation = conversationDaoInitial.loadConversationByJid(chat, isGroup, database)
        if (conversation != null) {
            messageDaoInitial.insertConversationMessageWithDb(conversation, message, database)
            saveConversationWithMessage(conversation, message, database)
        }
    }

    override fun insertMessageInfo(info: ZangiMessageInfo?) {
        messageInfoDaoInitial.insertInfo(info, false)
    }

    override fun updateMessageContent(message: ZangiMessage?) {
        messageDaoInitial.updateMessageContent(message)
    }

    override fun insertLiveDuration(duration: LiveDuration?) {
        liveDurationDaoInitial.insertLiveDuration(duration)
    }

    /**
     * Writes the count onto the conversation object and its row, then refreshes the overall badge
     * and the badge for this jid. A null conversation only logs a warning.
     */
    override fun setUnreadMessageCount(count: Int, conversation: Conversation?) {
        if (conversation == null) {
            Logger.warn(LogTags.getTag(), "can't update conversation unread msg count conversation is Null")
            return
        }
        conversation.unreadMsgCount = count
        conversationDaoInitial.updateConversation(conversation)
        BadgeManager.refreshBadge()
        BadgeManager.refreshConversationBadge(conversation.conversationJid)
    }

    override fun removeGroup(group: ZangiGroup?): Boolean = groupDaoInitial.removeGroup(group)

    fun insertMessageLink(link: MessageLink?) {
        messageLinkDaoInitial.insertLink(link)
    }

    override fun updateMute(setting: MuteSetting?): Boolean = muteDaoInitial.updateMute(setting)

    override fun addEmojiSearchCode(code: String?, key: String?) {
        emojiUsDaoInitial.addSearchCode(code, key)
    }

    override fun insertStatusInfo(info: MessageStatusInfo?) {
        msgStatusDaoInitial.insertStatus(info)
    }

    override fun updateGiphy(giphy: Giphy?) {
        giphyDaoInitial.updateGiphy(giphy, false)
    }

    override fun getMessages(jid: String?, count: Int, offset: Int): List<ZangiMessage> {
        Logger.debug(LogTags.getTag(), "!!!!!getMessages jid = " + jid)
        return messageDaoInitial.getMessages(jid, count, offset)
    }

    override fun getConversationsFromDb(database: SQLiteDatabase?): List<Conversation>? =
        conversationDaoInitial.loadConversations(database)

    override fun storeMessage(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        messageDaoInitial.saveMessage(message)
    }

    /**
     * Any stored value, including an empty one, is returned as it is. The default applies only
     * when getSetting returns null.
     */
    override fun getStringSetting(key: String, defaultValue: String): String {
        val value = settingsDaoInitial.getSetting(key)
        if (value != null) {
            return value
        }
        return defaultValue
    }

    override fun getMessageByRowId(id: Long): ZangiMessage? {
        Logger.debug(LogTags.getTag(), "!!!!!getMessages id = " + id)
        return messageDaoInitial.getMessageByRowId(id)
    }

    override fun insertConversationSize(size: ConversationSize?) {
        conversationSizeDaoInitial.insertConversationSize(size, false)
    }

    /**
     * msgId is a Long row id here, passed as an extra argument to the four-argument getMessages,
     * unlike the string msgIds used elsewhere.
     */
    override fun getMessagesBefore(jid: String?, count: Int, offset: Int, msgId: Long): List<ZangiMessage> {
        Logger.debug(LogTags.getTag(), "!!!!!getMessages jid = " + jid + " msgId = " + msgId)
        return messageDaoInitial.getMessages(jid, count, offset, msgId)
    }

    override fun searchMessages(searchKey: String?, jid: String?, searchBy: MessageFilterType): List<ZangiMessage> {
        return messageDaoInitial.getSearchMessages(searchKey, jid, searchBy)
    }

    override fun getConversationMedia(jid: String?, searchKey: String?, mediaTypes: MediaType): List<ZangiMessage> {
        return messageDaoInitial.getConversationMedia(jid, searchKey, mediaTypes)
    }

    override fun insertRecent(recent: RecentEntry?): Boolean = recentDaoInitial.insertRecent(recent)

    override fun updateRecentInfo(id: Long?, value: String?) {
        recentDaoInitial.updateRecentInfo(id, value)
    }

    /**
     * Parses the value the same way as getBooleanSetting, but the default may be null, so a caller
     * can tell a missing key apart from a stored false.
     */
    override fun getSettingAsBoolean(key: String, defaultValue: Boolean?): Boolean? {
        val value = settingsDaoInitial.getSetting(key)
        if (value != null) {
            return value.toBoolean()
        }
        return defaultValue
    }

    override fun insertProfile(profile: Profile?, number: String?) {
        userProfileDaoInitial.insertProfile(profile, number)
    }

    /**
     * Sets a conversation's last message and writes its row. When no database handle is passed,
     * DatabaseHelper.getDatabase is used. A crypt message returns before anything changes.
     */
    override fun saveConversationWithMessage(conversation: Conversation?, message: ZangiMessage?, database: SQLiteDatabase?) {
        var db = database
        if (db == null) {
            db = DatabaseHelper.getDatabase(getContext())
        }
        if (message != null && message.messageType == MessageType.crypt) {
            return
        }
        var lastMessageId = 0L
        if (message != null && conversation != null) {
            lastMessageId = message.id
            // lastUpdateDate only moves forward, except for edited messages, which set it to their
            // own time even when that time is earlier. For example, a last update of 1000 and a
            // message time of 900 keep 1000 unless isEdited is true. The listener is called only
            // in this case, with an empty string when the text is null.
            if (message.time > conversation.lastUpdateDate || message.isEdited) {
                conversation.lastUpdateDate = message.time
                val msg = if (message.msg != null) message.msg else ""
                chatManager?.onConversationUpdated(msg!!, conversation)
            }
        }
        // lastMessageId stays 0 when the message or the conversation is null. Passing a null
        // message therefore clears both the last-message id and the stored message object.
        conversation?.lastMessageId = lastMessageId
        conversation?.zangiMessages = message
        if (conversation != null) {
            conversationDaoInitial.updateConversationInDb(conversation, db!!)
        }
    }

    override fun getMessagesHistoryList(database: SQLiteDatabase?): List<ZangiMessage> {
        return messageDaoInitial.getMessagesHistoryList(database)
    }

    override fun getMsgIdsByType(jid: String?, type: Int): List<String> {
        return messageDaoInitial.getMegIdListByType(jid, type)
    }

    override fun insertChatMember(member: ChatMember?) {
        groupMembersDaoInitial.insertGroupMember(member)
    }

    /**
     * Replaces the member list by deleting every row for the group, then setting each member's
     * groupId and inserting it. An empty list leaves the group with no members, and a null groupId
     * changes nothing.
     */
    override fun saveGroupMembers(groupId: Long?, members: List<ChatMember>) {
        groupId ?: return
        groupMembersDaoInitial.deleteGroupMembers(groupId)
        for (member in members) {
            member.groupId = groupId
            groupMembersDaoInitial.insertGroupMember(member)
        }
    }

    override fun getGroupMembers(groupId: Long): List<ChatMember> {
        return groupMembersDaoInitial.getGroupMembersById(groupId)
    }

    /**
     * For a group, the member rows and the group row are removed only when getRecentById(groupId)
     * finds no entry. The messages, conversation row, size record, links and statuses are then
     * removed by jid, and CONVERSATION_DELETED is posted with that jid.
     */
    override fun deleteConversation(conversation: Conversation?) {
        if (conversation == null) {
            return
        }
        if (conversation.isGroup) {
            // A group conversation must have a non-null groupId, because of the !!.
            if (getRecentById(conversation.groupId!!) == null) {
                groupMembersDaoInitial.deleteGroupMembers(conversation.groupId)
                groupDaoInitial.deleteGroupById(conversation.groupId)
            }
        }
        clearMessagesForJid(conversation.conversationJid!!)
        conversationDaoInitial.deleteConversation(conversation.conversationJid)
        // The size record is looked up by jid first, and deleteConversationSize receives null when
        // no record exists.
        conversationSizeDaoInitial.deleteConversationSize(
            conversationSizeDaoInitial.getConversationSize(conversation.conversationJid))
        deleteMessageLink(conversation.conversationJid!!)
        deleteConversationStatuses(conversation.conversationJid!!)
        EventBus.post(EventBus.EventType.CONVERSATION_DELETED, conversation.conversationJid)
    }

    override fun updateMessageLink(link: MessageLink?) {
        messageLinkDaoInitial.updateLink(link)
    }

    override fun insertMute(setting: MuteSetting?): Boolean = muteDaoInitial.insertMute(setting)

    override fun getStatusInfos(msgId: String?, status: Int): List<MessageStatusInfo> {
        return msgStatusDaoInitial.getMsgStatusByMsgIdAndStatus(msgId, status)
    }

    override fun updateStatusInfo(info: MessageStatusInfo?) {
        msgStatusDaoInitial.updateStatus(info)
    }

    override fun insertGiphy(giphy: Giphy?) {
        giphyDaoInitial.saveOrUpdateGiphy(giphy)
    }

    /**
     * isGroup is passed as false when the conversation is null.
     */
    override fun insertConversationWithDb(conversation: Conversation?, db: SQLiteDatabase) {
        conversationDaoInitial.insertConversationInDb(conversation, conversation?.isGroup == true, db)
    }

    override fun getMessagesByConvId(convId: Long, database: SQLiteDatabase?): List<ZangiMessage> {
        return messageDaoInitial.getMessagesByConvIdVER25(convId, database)
    }

    override fun insertMessageWithDb(message: ZangiMessage?, database: SQLiteDatabase?) {
        messageDaoInitial.insertMessageWithDb(message, database)
    }

    override fun getConversationIds(jid: String?, db: SQLiteDatabase): List<Long>? {
        return conversationDaoInitial.getConversationIdsByJid(jid, db)
    }

    /**
     * Handles each row id that still resolves to a message. It removes the thumbnail and, for
     * incoming messages, the received .jpg file, then updates the size using both the parent and
     * the child, then deletes that row. Ids with no row are skipped, and the parent row is left to
     * the caller.
     */
    override fun deleteGroupedMessages(message: ZangiMessage?, messagesIdsList: List<Long>) {
        for (i in messagesIdsList.indices) {
            val groupedMessage = getMessageByRowId(messagesIdsList[i])
            if (groupedMessage != null) {
                val file = File(groupedMessage.thumbPath)
                if (file.exists()) {
                    file.delete()
                }
                if (groupedMessage.isIncoming) {
                    val imagePath = FilePaths.getReceivedFolder() + groupedMessage.msgId + ".jpg"
                    val imageFile = File(imagePath)
                    if (imageFile.exists()) {
                        imageFile.delete()
                    }
                }
                ConversationSize.recalculate(message, groupedMessage, false)
                messageDaoInitial.deleteMessageByRowId(messagesIdsList[i])
            }
        }
    }

    override fun setSecurityKey(key: SecurityKey?) {
        securityKeyDaoInitial.setSecurityKey(key)
    }

    override fun setUserSubscription(subscription: UserSubscription?): CryptStatusInfo? {
        return end2EndSubscriptionDaoInitial.setUserSubscription(subscription)
    }

    override fun insertVirtualNetwork(network: VirtualNetwork?) {
        if (network == null) {
            return
        }
        virtualNetworkDaoInitial.insertVirtualNetwork(network)
    }

    override fun insertVirtualNetworks(collection: Collection<VirtualNetwork>?) {
        virtualNetworkDaoInitial.insertVirtualNetworks(collection)
    }

    override fun updateConversationSize(_conversationSize: ConversationSize) {
        conversationSizeDaoInitial.updateConversationSize(_conversationSize)
    }

    override fun createProfile(cursor: Cursor): Profile? {
        return userProfileDaoInitial.createProfile(cursor)
    }

    /**
     * This is the same find-or-create lookup that saveMessage and insertMessage use, made
     * available to callers of MessageStorage.
     */
    override fun getOrCreateConversation(jid: String, email: String?, isGroup: Boolean, isNotification: Boolean): Conversation? {
        return conversationDaoInitial.getOrCreateConversation(jid, email, isGroup, isNotification)
    }

}
