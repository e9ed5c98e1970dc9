package com.zalrebex.zangi.core.services.impl

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.core.endtoend.SecurityKey
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.model.sms.links.MessageLink
import com.zalrebex.zangi.core.mute.MuteSetting
import com.zalrebex.zangi.core.api.BaseStorage
import java.util.TreeSet

/**
 * Storage contract on top of BaseStorage, covering conversations, messages, contacts, profiles,
 * groups, recents, keys and settings.
 */
interface MessageStorage : BaseStorage {
    fun reset()
    fun clearAll()
    fun optimize()
    fun vacuum()
    fun release()

    fun clearCache()

    fun getAllJids(): List<String>
    fun getJidsLimited(limit: Int): List<String>
    fun getJidsPage(jid: String, limit: Int): List<String>
    fun getJidsFor(jid: String): List<String>
    fun getMemberJids(jid: String): List<String>
    fun getNameForJid(jid: String, defaultName: String): String
    fun getUnreadCountForJid(jid: String): Int
    fun getCountByJid(jid: String): Int
    fun getPendingCount(jid: String): Int
    fun purgeJid(jid: String)
    fun removeJid(jid: String)

    /**
     * Returns a non-null Conversation, unlike the nullable lookups further down.
     */
    fun getConversation(jid: String): Conversation
    fun getConversationById(conversationId: Long): Conversation
    fun getConversationByJid(jid: String): Conversation
    fun getAllConversations(): List<Conversation>
    /**
     * Reads through a database handle supplied by the caller instead of one the storage opens
     * itself.
     */
    fun getConversationsWithDb(db: SQLiteDatabase): List<Conversation>
    fun getConversationList(): List<Conversation>
    fun refreshConversation(conversation: Conversation): Conversation
    fun createConversation(jid: String, title: String, createIfMissing: Boolean, groupMembers: Boolean): Conversation
    fun getConversationForMessage(message: ZangiMessage): Conversation
    fun isConversationActive(conversation: Conversation): Boolean
    fun deleteConversation(conversationId: String)
    fun deleteConversationRecord(conversation: Conversation)
    fun saveConversation(conversation: Conversation)
    /**
     * Both message and db are nullable, so the conversation can be saved without a message or a
     * supplied handle.
     */
    fun saveConversationWithMessage(conversation: Conversation, message: ZangiMessage?, db: SQLiteDatabase?)
    fun saveConversationWithDb(conversation: Conversation, db: SQLiteDatabase)
    fun storeConversation(conversation: Conversation)
    fun updateConversation(chatId: String, updateValue: String)
    fun updateTimestamps(lastSeenAt: Long, requestCode: Long)
    fun updateConversationJid(conversationId: Long?, jid: String)
    fun updateJidById(conversationId: Long, jid: String)
    fun isConversationCached(conversation: Conversation): Boolean
    /**
     * Replaces the entry at `index`; the index must be within the stored list's range.
     */
    fun setConversationAt(index: Int, conversation: Conversation)

    fun saveMessageRecord(message: ZangiMessage)
    fun saveMessageWithDb(message: ZangiMessage, db: SQLiteDatabase)
    fun saveMessageWithIds(message: ZangiMessage, ids: List<Long>?)
    fun updateMessage(message: ZangiMessage)
    /**
     * db is nullable here, whereas saveMessageWithDb requires a handle.
     */
    fun updateMessageWithDb(message: ZangiMessage, db: SQLiteDatabase?)
    fun updateSentState(message: ZangiMessage)
    fun updateReadState(message: ZangiMessage)
    fun updateDisplayEmail(jid: String, flag: String?)
    fun updateGroupName(jid: String, name: String)
    fun updateConversationField(field: Int, value: String)
    fun setConversationFlag(conversation: Conversation, flag: Boolean): Boolean
    fun setFlagForJid(jid: String, flag: Boolean): Boolean
    fun removeMessageRecord(message: ZangiMessage)
    fun deleteMessageRow(message: ZangiMessage)
    fun deleteMessageById(message: ZangiMessage?)
    fun deleteMessages(jid: String)
    fun isMessageStored(message: ZangiMessage): Boolean
    fun markRead(message: ZangiMessage)
    fun markDelivered(message: ZangiMessage)
    fun getMessageList(): MutableList<ZangiMessage>
    fun getConversationMessages(jid: String): List<ZangiMessage>
    /**
     * Returns null as well as a possibly empty list, and db may be omitted.
     */
    fun getConversationMessagesById(conversationId: Long, db: SQLiteDatabase?): MutableList<ZangiMessage>?
    fun getMessageByRowId(rowId: Long): ZangiMessage?
    fun getMessageById(messageId: String): ZangiMessage?
    fun getMessageOrNull(jid: String, include: Boolean): ZangiMessage?
    fun getMessagesPage(conversationId: String, fromId: Int, pageSize: Int): List<ZangiMessage>
    /**
     * Same paging as getMessagesPage, with an added lower date bound.
     */
    fun getMessagesPageSince(conversationId: String, fromId: Int, pageSize: Int, fromDate: Long): List<ZangiMessage>
    fun getMessagesByFilter(jid: String, filterText: String?, filterType: MessageFilterType): List<ZangiMessage>
    fun getMessagesSorted(jid: String, filterText: String?, orderBy: MediaType): List<ZangiMessage>
    fun getMessageIds(jid: String, db: SQLiteDatabase): List<Long>
    fun getLatestMessage(jid: String): ZangiMessage?
    fun getLastMessage(jid: String): ZangiMessage?
    fun getMessagesFiltered(jid: String, flag: Boolean): List<ZangiMessage>
    fun getVisibleMessages(): List<ZangiMessage>
    fun getMessagesSnapshot(): List<ZangiMessage>
    fun getMessagesWithStatus(jid: String): List<ZangiMessage>
    fun getMessagesForJid(jid: String): List<ZangiMessage>
    fun getPendingMessages(jid: String): MutableList<ZangiMessage>
    fun getUnsentMessages(): MutableList<ZangiMessage>
    fun getUnreadMessages(): MutableList<ZangiMessage>
    fun isGroupActive(jid: String): Boolean
    fun getAllMessages(db: SQLiteDatabase?): MutableList<ZangiMessage>?
    fun getTotalMessageCount(): Int
    fun archiveMessage(message: ZangiMessage)
    fun queueMessage(message: ZangiMessage)
    fun trackMessage(message: ZangiMessage)
    fun resetMessage(message: ZangiMessage)
    fun retryMessage(message: ZangiMessage)
    fun scheduleMessage(message: ZangiMessage)

    fun getAllContacts(): List<Contact>
    fun getAllContactsSorted(): List<Contact>
    fun getGroupContacts(): List<Contact>
    /**
     * Returns a sorted set, or null.
     */
    fun getSortedContacts(type: ContactFilterType): TreeSet<Contact>?
    fun getContacts(): List<Contact>
    fun getContactsList(): List<Contact>
    fun getContact(jid: String): Contact
    fun getContactByJid(jid: String): Contact
    /**
     * raw defaults to null, so callers may pass only the jid.
     */
    fun getContactNumber(jid: String, raw: String? = null): ContactNumber
    /**
     * Takes the same arguments as getContactNumber, including the null default for raw.
     */
    fun createInternalNumberIfNeeded(jid: String, raw: String? = null): ContactNumber
    fun getContactsPage(jid: String, pageSize: Int): List<Contact>
    fun hasContact(jid: String): Boolean
    fun updateContact(contact: Contact)
    fun updateContactName(jid: String, first: String, last: String)
    fun deleteContact(jid: String)
    fun saveContactNumber(contactNumber: ContactNumber)
    fun saveContact(contact: Contact)
    fun saveContactWithStatus(contact: Contact, status: Int)
    fun linkContactNumber(contactNumber: ContactNumber, contact: Contact)
    fun updateContactNumber(contactNumber: ContactNumber)
    fun deleteContactNumber(contactNumber: ContactNumber)

    fun getProfile(jid: String?): Profile?
    fun getProfiles(jid: String): List<Profile>
    fun getAllProfiles(): List<Profile>
    fun profileFromCursor(cursor: Cursor): Profile
    fun saveProfile(profile: Profile, jid: String)
    fun updateProfile(profile: Profile, jid: String)

    fun getGiphy(jid: String): Giphy
    fun getGiphys(): ArrayList<Giphy>
    fun saveGiphy(item: Giphy)
    fun updateGiphy(item: Giphy)
    fun getChatMessageItem(jid: String): MuteSetting?
    fun getChatMessageItems(): List<MuteSetting>?
    fun getSyncContacts(): List<Contact>
    fun hasChatMessageItem(item: MuteSetting): Boolean
    fun removeChatMessageItem(item: MuteSetting): Boolean
    fun getGroup(jid: String): ZangiGroup?
    fun getGroupById(groupId: Long): ZangiGroup
    fun hasGroup(group: ZangiGroup): Boolean
    fun removeGroup(group: ZangiGroup): Boolean
    fun updateGroup(group: ZangiGroup): Boolean
    fun setMuted(jid: String, flag: Boolean)
    fun getRecentList(): List<RecentEntry>
    fun getRecentItem(jid: String): RecentEntry
    fun getRecentById(recentId: Long): RecentEntry
    fun getRecentByJid(jid: String): RecentEntry?
    fun getRecentItems(): MutableList<RecentEntry>
    fun updateRecent(item: RecentEntry): Boolean
    fun saveLiveDuration(liveDuration: LiveDuration?)

    fun getSecurityKey(jid: String): SecurityKey?
    fun saveSecurityKey(key: SecurityKey)
    fun deleteSecurityKey(jid: String)
    fun getSubscription(jid: String): UserSubscription?
    fun updateSubscriptionStatus(subscription: UserSubscription): CryptStatusInfo?
    fun saveVirtualNetwork(number: VirtualNetwork?)
    /**
     * Both the list and its elements are nullable.
     */
    fun getVirtualNetworks(): List<VirtualNetwork?>?
    fun saveVirtualNetworks(networks: Collection<VirtualNetwork?>?)
    fun getChatMember(conversationId: String): ChatMember?
    fun getChatMembers(groupId: Long): List<ChatMember>
    fun saveChatMember(item: ChatMember)
    fun clearGroupMembers(groupJid: String)
    /**
     * The caller supplies a default value for the lookup.
     */
    fun getStoredLong(key: String, default: Long): Long
    /**
     * Both the default and the result are nullable Booleans.
     */
    fun getStoredBoolean(key: String, default: Boolean?): Boolean?
    fun getSchemaVersion(): Int
    fun getMessageLink(web: String): MessageLink?
    fun saveMessageLink(link: MessageLink)
    fun cleanupLinks()
    fun getMessageCount(jid: String): Int
    /**
     * Both the list and its elements are nullable; `start` selects where reading begins.
     */
    fun getStatusInfos(jid: String, start: Int): List<MessageStatusInfo?>?
    fun getStatusInfo(jid: String, index: String): MessageStatusInfo?
    fun updateStatusInfo(statusInfo: MessageStatusInfo)
    fun saveStatusInfo(statusInfo: MessageStatusInfo)
    fun saveMessageInfo(info: ZangiMessageInfo)
    fun updateMessageInfo(info: ZangiMessageInfo?)
    fun clearMessagesForJid(jid: String?)
    fun isBlocked(jid: String): Boolean
    fun getConversationSize(conversationJid: String): ConversationSize?
    fun saveConversationSize(conversationSize: ConversationSize?)
    fun updateConversationSize(conversationSize: ConversationSize?)

    /**
     * A null owner is accepted.
     */
    fun setLastMessageOwner(conversationId: String, lastMessageOwner: String?)

    fun getCacheListener(): ChatCacheListener?
    fun setCacheListener(listener: ChatCacheListener?)
}
