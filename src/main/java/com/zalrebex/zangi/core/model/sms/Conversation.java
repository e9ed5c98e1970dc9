package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberFactory;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.File;
import java.util.Date;
import java.util.Set;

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

    /** The user's own chat ("personal messages"): its jid is the signed-in user's number. */
    public boolean isPersonal() {
        String jid = getConversationJid();
        return jid != null && !jid.isEmpty() && jid.equals(PhoneUtils.getUsername(""));
    }

    public Date getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(Date displayDate) {
        this.displayDate = displayDate;
    }

    /** Makes this an unsaved one-to-one chat with the number jid (digits, no "+"). */
    public void createSingleChat(String jid) {
        conversationJid = jid;
        groupId = null;
        zangiGroup = null;
    }

    /** A one-to-one chat with the number jid of the contact: the contact's entry for it is its number. */
    public void createSingleChatWithContact(com.zalrebex.zangi.core.model.contact.Contact contact, String jid) {
        createSingleChat(jid);
        if (contact != null && contact.getContactNumbers() != null) {
            for (ContactNumber number : contact.getContactNumbers()) {
                if (number != null && jid != null && PhoneUtils.stripPrefixSymbols(jid).equals(PhoneUtils.stripPrefixSymbols(number.getFullNumber()))) {
                    contactNumber = number;
                }
            }
        }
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

    /** A group is created once the server confirmed it (no GROUP_CREATED work pending). */
    public boolean isGroupCreated() {
        return zangiGroup != null && !zangiGroup.getStateSet().contains(ZangiGroup.GroupState.GROUP_CREATED);
    }

    /** This user left or was removed, or the group was deleted. */
    public boolean isKicked() {
        if (zangiGroup == null) {
            return false;
        }
        Set<ZangiGroup.GroupState> states = zangiGroup.getStateSet();
        return states.contains(ZangiGroup.GroupState.LEAVED) || states.contains(ZangiGroup.GroupState.DELETED)
                || states.contains(ZangiGroup.GroupState.KICKED);
    }

    /** A one-to-one chat, or a group this user is still in. */
    public boolean isActive() {
        return !isKicked();
    }

    /** Re-reads the group's state from storage, so a leave, kick or delete stored elsewhere shows. */
    public void updateDeletedGroupSet() {
        if (zangiGroup == null || zangiGroup.getFiledUid() == null) {
            return;
        }
        ZangiGroup stored = ZangiEngine.getInstance().getMessageStorage().getGroup(zangiGroup.getFiledUid());
        if (stored != null) {
            zangiGroup.setState(stored.getState());
        }
    }

    /** Adds a state to the group; with save true the group row is written. */
    public void changeGroupState(ZangiGroup.GroupState state, boolean save) {
        if (zangiGroup == null) {
            return;
        }
        zangiGroup.addToStateSet(state);
        if (save) {
            ZangiEngine.getInstance().getMessageStorage().updateGroup(zangiGroup);
        }
    }

    public void removeGroupState(ZangiGroup.GroupState state, boolean save) {
        if (zangiGroup == null) {
            return;
        }
        zangiGroup.removeFromStateSet(state);
        if (save) {
            ZangiEngine.getInstance().getMessageStorage().updateGroup(zangiGroup);
        }
    }

    public ChatMember getOwner() {
        return zangiGroup == null ? null : zangiGroup.getOwner();
    }

    public ChatMember getMe() {
        return zangiGroup == null ? null : zangiGroup.getMe();
    }

    /** The role of the member with that jid; null when they are not in the group. */
    public MemberRole getMemberType(String jid) {
        if (zangiGroup == null) {
            return null;
        }
        for (ChatMember member : zangiGroup.getActualMembers()) {
            if (member.getMemberJid() != null && member.getMemberJid().equals(jid)) {
                return member.getRole();
            }
        }
        return null;
    }

    public AdminState getAdminState() {
        MemberConfiguration configuration = zangiGroup == null ? null : zangiGroup.getConfiguration();
        return configuration == null ? AdminState.NOT_ALL_ADMIN : configuration.getAdminState();
    }

    public MemberConfigeState getAddMemberState() {
        MemberConfiguration configuration = zangiGroup == null ? null : zangiGroup.getConfiguration();
        return configuration == null ? MemberConfigeState.ALL_MEMBERS : configuration.getAddMember();
    }

    /** The group subtitle: "<count> <membersText>", or deletedText once the user is out of the group. */
    public String getConversationMembersString(String membersText, String deletedText) {
        if (zangiGroup == null) {
            return "";
        }
        if (isKicked()) {
            return deletedText;
        }
        return zangiGroup.getActualMembers().size() + " " + membersText;
    }

    public String getConversationGroupName() {
        return zangiGroup == null || zangiGroup.getFiledName() == null ? "" : zangiGroup.getFiledName();
    }

    public String getConversationSyncProfile() {
        return zangiGroup == null ? null : zangiGroup.getSyncProfile();
    }

    /** The group's name; for a one-to-one chat the name of the contact its number belongs to, else the number. */
    public String getName() {
        if (isGroup()) {
            return getConversationGroupName();
        }
        com.zalrebex.zangi.core.model.contact.Contact contact = ContactSyncManager.INSTANCE.findContactByNumber(getConversationId());
        return contact != null ? contact.getName() : getDisplayNumber();
    }

    /** The other party's number in E.164 form ("+" and digits), or null for a group. */
    public String getE164number() {
        return isGroup() ? null : getDisplayNumber();
    }

    /** The other party's number with "+", or "" for a chat with no one in it yet (a new chat). */
    public String getDisplayNumber() {
        return getConversationId().isEmpty() ? "" : "+" + getConversationId();
    }

    /** The group picture lies where group info reads it: the group folder's jid + "/avatar.png". */
    public boolean isGroupAvatarExist() {
        return new File(getGroupAvatarPath()).exists();
    }

    public void removeGroupAvatar() {
        new File(getGroupAvatarPath()).delete();
    }

    public String getGroupAvatarPath() {
        return PathManager.INSTANCE.getGROUP_CHAT_DIR() + conversationJid + "/avatar.png";
    }
}
