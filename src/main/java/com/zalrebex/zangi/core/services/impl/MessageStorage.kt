/*
 * Declares the storage contract, on top of BaseStorage, for the chat data the core keeps. It
 * covers messages with their status, info and link rows; conversations and their sizes; groups and
 * members; contacts, numbers and profiles; recents, mutes, giphys and virtual networks; end-to-end
 * keys and subscriptions; and key-value settings. Several members take an Android SQLiteDatabase
 * or Cursor, so implementations work against SQLite. The ChatCacheListener given to
 * setCacheListener is handed back by getCacheListener. Most parameters are nullable, so an
 * implementation has to handle null keys and null objects itself.
 */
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
 * Several nouns have more than one writer, such as saveMessage, storeMessage, addMessage and
 * insertMessage, or storeConversation and insertConversation. Their signatures are identical or
 * differ only in return type, so what sets them apart lies in the implementation.
 */
interface MessageStorage : BaseStorage {
    /**
     * Looks a key up by a number string, while setSecurityKey takes a whole SecurityKey and
     * deleteSecurityKey takes a key string.
     */
    fun getSecurityKey2(number: String?): SecurityKey?
    fun getMessageById(messageId: String?): ZangiMessage?
    fun getProfiles(number: String?): List<Profile>
    /**
     * Like the other message lists looked up by jid, the return type is a non-null List even for a
     * null jid, so callers test for emptiness rather than null.
     */
    fun getConversationMessages(jid: String?): List<ZangiMessage>
    /**
     * getAllConversations, getConversationList and getConversationsFromDb return nullable lists,
     * unlike the message lists, so callers must null-check them.
     */
    fun getAllConversations(): List<Conversation>?
    fun isFlagged(jid: String?): Boolean
    fun getGroupMessages(jid: String?): List<ZangiMessage>
    fun getUnsentMessages(): List<ZangiMessage>
    fun getGiphy(id: String?): Giphy?
    fun getConversation(jid: String?): Conversation?
    fun deleteMessages(messageId: String?)
    fun getMessagesWithStatus(jid: String?): List<ZangiMessage>
    fun getLastMessage(jid: String?): ZangiMessage?
    fun getPendingMessages(searchKey: String?): List<ZangiMessage>
    fun getUserSubscription(jid: String?): UserSubscription?
    fun release()
    fun getTotalMessageCount(): Int
    fun getContact(jid: String?): Contact?
    fun optimize()
    fun deleteContact(jid: String?)
    fun vacuum()
    fun getGroup(jid: String?): ZangiGroup?
    fun clearCache()
    fun getGiphys(): ArrayList<Giphy>?
    fun setCacheListener(manager: ChatCacheListener)
    fun getAllContactsSorted(): List<Contact>?
    fun updateContact(contact: Contact?)
    fun cleanupLinks()
    fun getAllProfiles(): List<Profile>
    fun getCacheListener(): ChatCacheListener?
    fun getGroupById(groupId: Long): ZangiGroup?
    fun deleteSecurityKey(key: String?)
    fun getRecentById(id: Long): RecentEntry?
    fun getPendingCount(jid: String?): Int
    fun deleteMessageRow(message: ZangiMessage?)
    fun getAllContacts(): List<Contact>?
    fun clearAll()
    fun purgeJid(jid: String?)
    fun getRecentList(): List<RecentEntry>
    /**
     * Overloaded by the getConversationFiles below, which narrows by search key and shared-media
     * tab in place of this Boolean. That tab type comes from the com.zalrebex.project.core.enums
     * package, not the com.zalrebex.zangi.core.enums package imported above.
     */
    fun getConversationFiles(jid: String?, onlyDownloaded: Boolean): List<ZangiMessage>
    /** The chat's items of a shared media tab, oldest first; searchKey narrows documents and links. */
    fun getConversationFiles(jid: String?, searchKey: String?, tab: com.zalrebex.project.core.enums.SharedMediaTypes): List<ZangiMessage>
    /**
     * Among the contact list getters, only getContacts, getFavoriteContacts and getZangiContacts
     * promise a non-null list; getAllContacts, getAllContactsSorted, getContactList,
     * getNumberContacts, getVisibleContacts and searchContacts may return null.
     */
    fun getContacts(): List<Contact>
    fun getRecentItems(): List<RecentEntry>
    fun isBlocked(jid: String?): Boolean
    fun storeConversation(conversation: Conversation?)
    fun getUnreadCountForJid(jid: String?): Int
    fun getMessageList(): List<ZangiMessage>
    fun getConversationSize(jid: String?): ConversationSize?
    fun isConversationCached(conversation: Conversation?): Boolean
    fun getContactByJid(jid: String?): Contact?
    fun getUnreadMessages(): List<ZangiMessage>
    /**
     * Takes a non-null number, whereas getRecent takes a nullable one and getRecentById takes a
     * Long id.
     */
    fun getRecentItem(number: String): RecentEntry?
    /**
     * email defaults to null, so callers may pass only the number.
     */
    fun getContactNumber(number: String?, email: String? = null): ContactNumber?
    fun getJidsForGroup(searchKey: String?): List<String>
    fun saveMessageLinks(message: ZangiMessage?)
    fun getVirtualNetworks(): List<VirtualNetwork>
    fun saveMessage(message: ZangiMessage?)
    fun deleteGroup(jid: String?)
    fun getContactList(): List<Contact>?
    fun getConversationsCount(): Int
    /**
     * Starts the storage for the signed-in user; stop closes the database.
     */
    fun start(): Boolean
    fun stop(): Boolean
    fun getRecent(number: String?): RecentEntry?
    fun updateMessageState(message: ZangiMessage?)
    fun getPendingMessageList(): List<ZangiMessage>
    fun getMute(jid: String?): MuteSetting?
    fun clearGroups()
    fun getNumberContacts(): List<Contact>?
    fun getVisibleContacts(): List<Contact>?
    /** The contacts with a number marked favourite. */
    fun getFavoriteContacts(): List<Contact>
    /** The contacts who use the app. */
    fun getZangiContacts(): List<Contact>
    fun getConversationJids(): List<String>?
    fun getAllMutes(): List<MuteSetting>
    /**
     * insertGroup, updateGroup, removeGroup, insertMute, updateMute, insertRecent and
     * updateConversationFlag each return a Boolean, unlike most writes here, which return Unit.
     */
    fun insertGroup(group: ZangiGroup?): Boolean
    fun resetContactNumber(number: ContactNumber?)
    /**
     * Identifies a number by the number and email pair, as findContactNumber, getContactNumber and
     * updateContactNumberInfo do, while insertContactNumber, saveContactNumber and
     * resetContactNumber take a whole ContactNumber.
     */
    fun deleteContactNumber(number: String?, email: String?)
    fun searchContacts(query: String?, limit: Int): List<Contact>?
    fun findContactNumber(number: String?, email: String?): ContactNumber?
    fun getConversationById(id: Long): Conversation?
    fun updateMessageDetails(message: ZangiMessage?)
    fun markDelivered(message: ZangiMessage?)
    fun getChatMember(jid: String?): ChatMember?
    fun updateReadState(message: ZangiMessage?)
    fun getConversationByJid(jid: String?): Conversation?
    fun getMessageCount(jid: String?): Int
    /**
     * Returns a nullable Conversation rather than the message, as insertConversation does.
     */
    fun insertMessage(message: ZangiMessage?): Conversation?
    fun downloadMapImage(message: ZangiMessage?): Boolean
    fun getNumbersForJid(jid: String?): List<String>
    fun updateMessageTransfer(message: ZangiMessage?)
    fun updateMessageSeen(message: ZangiMessage?)
    fun getConversationList(): List<Conversation>?
    fun getFileMessages(): List<ZangiMessage>
    fun hasCreatedGroupMessage(jid: String?): Boolean
    fun removeSyncEntry(msgId: String?)
    fun updateRecentStatus(status: Int, number: String?)
    fun updateMessageInfo(info: ZangiMessageInfo?)
    fun updateContactNumberInfo(number: String?, email: String?, value: String?)
    fun updateMessageByMsgId(msgId: String?, value: String?)
    fun getMessageByMsgId(msgId: String?, flag: Boolean): ZangiMessage?
    fun deleteSetting(key: String?)
    fun getStatusInfo(msgId: String?, status: String?): MessageStatusInfo?
    fun archiveMessage(message: ZangiMessage?)
    /**
     * Takes a non-null Long id, as updateRecentTime does; updateRecentInfo is the recent update
     * that accepts a null id.
     */
    fun updateRecent(id: Long, value: String?)
    fun deleteRecents(number: String?)
    fun insertContactNumber(number: ContactNumber?)
    fun getUnreadCount(jid: String?): Int
    fun insertConversation(conversation: Conversation?): Conversation?
    fun isConversationActive(conversation: Conversation?): Boolean
    fun getJidsLimited(type: Int): List<String>
    fun updateRecentTime(id: Long, time: Long)
    fun putSetting(key: String?, value: String?)
    fun updateMessageStatus(message: ZangiMessage?)
    fun addMessage(message: ZangiMessage?)
    fun updateMessageFileInfo(message: ZangiMessage?)
    /**
     * A TreeSet keeps its contacts in sorted order and drops any that compare as equal to one
     * already held; the ordering used for Contact is not declared here.
     */
    fun getFilteredContacts(filterType: ContactFilterType): TreeSet<Contact>?
    fun getMessageLink(msgId: String?): MessageLink?
    fun getLongSetting(key: String?, defaultValue: Long): Long
    fun getLatestMessage(msgId: String?): ZangiMessage?
    fun saveContactNumber(number: ContactNumber?)
    fun getProfile(number: String?): Profile?
    fun updateConversationDetails(conversation: Conversation?)
    /**
     * The only contact-number write whose ContactNumber must be non-null; the Contact paired with
     * it may be null.
     */
    fun updateContactNumber(contactNumber: ContactNumber, contact: Contact?)
    fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean
    fun updateGroup(group: ZangiGroup?): Boolean
    fun setContactStatus(contact: Contact?, status: Int)
    fun updateConversationFlag(conversation: Conversation?, value: Boolean): Boolean
    fun removeContact(contact: Contact?)
    fun updateProfile(profile: Profile?, number: String?)
    fun deleteProfile(number: String?)
    fun deleteMediaMessage(msgId: String?, flag: Boolean)
    fun saveMessageWithDb(message: ZangiMessage?, database: SQLiteDatabase?)
    fun insertMessageInfo(info: ZangiMessageInfo?)
    fun updateMessageContent(message: ZangiMessage?)
    fun insertLiveDuration(duration: LiveDuration?)
    fun setUnreadMessageCount(count: Int, conversation: Conversation?)
    fun removeGroup(group: ZangiGroup?): Boolean
    fun updateMute(setting: MuteSetting?): Boolean
    fun addEmojiSearchCode(code: String?, key: String?)
    fun insertStatusInfo(info: MessageStatusInfo?)
    fun updateGiphy(giphy: Giphy?)
    fun getMessages(jid: String?, count: Int, offset: Int): List<ZangiMessage>
    fun getConversationsFromDb(database: SQLiteDatabase?): List<Conversation>?
    fun storeMessage(message: ZangiMessage?)
    fun getStringSetting(key: String, defaultValue: String): String
    fun getMessageByRowId(id: Long): ZangiMessage?
    fun insertConversationSize(size: ConversationSize?)
    /**
     * Same paging as getMessages, among the messages older than the row id msgId.
     */
    fun getMessagesBefore(jid: String?, count: Int, offset: Int, msgId: Long): List<ZangiMessage>
    fun searchMessages(searchKey: String?, jid: String?, searchBy: MessageFilterType): List<ZangiMessage>
    fun getConversationMedia(jid: String?, searchKey: String?, mediaTypes: MediaType): List<ZangiMessage>
    fun insertRecent(recent: RecentEntry?): Boolean
    fun updateRecentInfo(id: Long?, value: String?)
    /**
     * Of the setting readers, only this one accepts a null default and may return null.
     * getLongSetting is the only one taking a nullable key, while getBooleanSetting and
     * getStringSetting need a non-null key and return non-null values.
     */
    fun getSettingAsBoolean(key: String, defaultValue: Boolean?): Boolean?
    fun insertProfile(profile: Profile?, number: String?)
    fun saveConversationWithMessage(conversation: Conversation?, message: ZangiMessage?, database: SQLiteDatabase?)
    fun getMessagesHistoryList(database: SQLiteDatabase?): List<ZangiMessage>
    fun getMsgIdsByType(jid: String?, type: Int): List<String>
    fun insertChatMember(member: ChatMember?)
    /** Replaces the stored members of the group with these. */
    fun saveGroupMembers(groupId: Long?, members: List<ChatMember>)
    /**
     * Needs a non-null group id, while saveGroupMembers accepts a null one.
     */
    fun getGroupMembers(groupId: Long): List<ChatMember>
    fun deleteConversation(conversation: Conversation?)
    fun updateMessageLink(link: MessageLink?)
    fun insertMute(setting: MuteSetting?): Boolean
    /**
     * Takes status as an Int and returns a list, whereas getStatusInfo takes a nullable String
     * status and returns a single nullable entry.
     */
    fun getStatusInfos(msgId: String?, status: Int): List<MessageStatusInfo>
    fun updateStatusInfo(info: MessageStatusInfo?)
    fun insertGiphy(giphy: Giphy?)
    /**
     * insertConversationWithDb and getConversationIds are the only members that require a non-null
     * SQLiteDatabase; the other members that take a database, such as insertMessageWithDb and
     * getMessagesByConvId, accept null.
     */
    fun insertConversationWithDb(conversation: Conversation?, db: SQLiteDatabase)
    fun getMessagesByConvId(convId: Long, database: SQLiteDatabase?): List<ZangiMessage>
    fun insertMessageWithDb(message: ZangiMessage?, database: SQLiteDatabase?)
    fun getConversationIds(jid: String?, db: SQLiteDatabase): List<Long>?
    fun deleteGroupedMessages(message: ZangiMessage?, messagesIdsList: List<Long>)
    fun setSecurityKey(key: SecurityKey?)
    /**
     * Unlike setSecurityKey, which returns nothing, answers with a nullable CryptStatusInfo.
     */
    fun setUserSubscription(subscription: UserSubscription?): CryptStatusInfo?
    fun insertVirtualNetwork(network: VirtualNetwork?)
    fun insertVirtualNetworks(collection: Collection<VirtualNetwork>?)
    /**
     * The only conversation-size call with a non-null argument; insertConversationSize accepts
     * null.
     */
    fun updateConversationSize(_conversationSize: ConversationSize)
    fun createProfile(cursor: Cursor): Profile?
    fun getOrCreateConversation(jid: String, email: String?, isGroup: Boolean, isNotification: Boolean): Conversation?
}
