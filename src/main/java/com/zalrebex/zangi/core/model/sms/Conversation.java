package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberFactory;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.Date;

/**
 * One chat, one-to-one or group, as stored in t_conversation: its jid, draft, last message and
 * unread count. A conversation is a group one when it has a ZangiGroup.
 */
public class Conversation {

    private long conversationFildId;
    private String conversationJid;
    private String displayEmail;
    private String incompleteText;
    private String backgroundPath;
    private long lastMessageId;
    private long lastUpdateDate;
    private Long groupId;
    private ZangiGroup zangiGroup;
    private ZangiMessage zangiMessages;
    private String lastMessage;
    private CharSequence lastMessageSpanable;
    private boolean outgoingSMS;
    private boolean fromServer;
    private int unreadMsgCount;
    private boolean pinned;
    private long pinnedDate;
    private String replyMessageId;
    private String editMessageId;
    private MuteSetting currentMute;
    private boolean systemMessage;
    private Date displayDate;
    private boolean complete;
    private boolean isNew;
    private boolean groupCall;
    private ContactNumber contactNumber;

    public Conversation() {
    }

    /** Reads the t_conversation columns of the current row, and the t_group ones when joined. */
    public Conversation(Cursor cursor) {
        conversationFildId = DatabaseHelper.longValue(cursor, "c_conversation_id");
        conversationJid = DatabaseHelper.string(cursor, "c_conversation_jid");
        displayEmail = DatabaseHelper.string(cursor, "c_conversation_email");
        incompleteText = DatabaseHelper.string(cursor, "c_incomplete_text");
        backgroundPath = DatabaseHelper.string(cursor, "c_background");
        lastMessageId = DatabaseHelper.longValue(cursor, "c_last_message_id");
        lastUpdateDate = DatabaseHelper.longValue(cursor, "c_last_update_date");
        groupId = DatabaseHelper.nullableLong(cursor, "c_group_id");
        lastMessage = DatabaseHelper.string(cursor, "c_conversation_last_message");
        pinned = DatabaseHelper.intValue(cursor, "c_conv_pinned") == 1;
        pinnedDate = DatabaseHelper.longValue(cursor, "c_conv_pin_date");
        outgoingSMS = DatabaseHelper.intValue(cursor, "is_outgoing_sms") == 1;
        fromServer = DatabaseHelper.intValue(cursor, "TABLE_CONVERSATION_SERVER") == 1;
        unreadMsgCount = DatabaseHelper.intValue(cursor, "c_conversation_unread_messages_count");
        replyMessageId = DatabaseHelper.string(cursor, "c_reply_message_id");
        editMessageId = DatabaseHelper.string(cursor, "c_edit_message_id");
        if (groupId != null && DatabaseHelper.nullableLong(cursor, "g_group_id") != null) {
            zangiGroup = new ZangiGroup(cursor);
        }
    }

    public boolean isGroup() {
        return zangiGroup != null;
    }

    /** The jid without its server suffix, or "" when there is no jid. */
    public String getConversationId() {
        return conversationJid == null ? "" : PhoneUtils.removeServerSuffix(conversationJid);
    }

    /** The number of a one-to-one chat, created as an internal number the first time. */
    public ContactNumber createContactNumberForConversationIfNeeded() {
        if (contactNumber == null) {
            contactNumber = ContactNumberFactory.INSTANCE.getOrCreateInternalNumber(getConversationId(), displayEmail);
        }
        return contactNumber;
    }

    public ContactNumber getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(ContactNumber contactNumber) {
        this.contactNumber = contactNumber;
    }

    public long getConversationFildId() {
        return conversationFildId;
    }

    public void setConversationFildId(long conversationFildId) {
        this.conversationFildId = conversationFildId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public ZangiGroup getZangiGroup() {
        return zangiGroup;
    }

    public void setZangiGroup(ZangiGroup zangiGroup) {
        this.zangiGroup = zangiGroup;
    }

    public ZangiMessage getZangiMessages() {
        return zangiMessages;
    }

    public void setZangiMessages(ZangiMessage zangiMessages) {
        this.zangiMessages = zangiMessages;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public CharSequence getLastMessageSpanable() {
        return lastMessageSpanable;
    }

    public void setLastMessageSpanable(CharSequence lastMessageSpanable) {
        this.lastMessageSpanable = lastMessageSpanable;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public void setOutgoingSMS(boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getPinnedDate() {
        return pinnedDate;
    }

    public void setPinnedDate(long pinnedDate) {
        this.pinnedDate = pinnedDate;
    }

    public String getReplyMessageId() {
        return replyMessageId;
    }

    public void setReplyMessageId(String replyMessageId) {
        this.replyMessageId = replyMessageId;
    }

    public String getEditMessageId() {
        return editMessageId;
    }

    public void setEditMessageId(String editMessageId) {
        this.editMessageId = editMessageId;
    }

    public MuteSetting getCurrentMute() {
        return currentMute;
    }

    public void setCurrentMute(MuteSetting currentMute) {
        this.currentMute = currentMute;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    public Date getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(Date displayDate) {
        this.displayDate = displayDate;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    public void setGroupCall(boolean groupCall) {
        this.groupCall = groupCall;
    }
}
