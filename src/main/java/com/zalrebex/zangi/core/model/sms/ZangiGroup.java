/*
 * Models a group chat, built either from a t_group row or from the server's group info. The state
 * int is a bit set indexed by GroupState ordinals and is read and written through the state-set
 * methods. The member list is loaded from message storage by row id on first use, then kept and
 * edited in memory; the member queries filter it, dropping DELETED entries. The static helpers
 * turn a group into the body of a group command.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** A group chat as stored in t_group: its row id, jid (uid), name and state. */
public class ZangiGroup {

    private Long filedId;
    private String filedUid;
    private String filedName;
    private int state;
    /** The recent entry of this group's call, when it has one. */
    private long recentId;

    public ZangiGroup() {
    }

    public ZangiGroup(Cursor cursor) {
        // g_group_id is read through nullableLong, so filedId can be null; getAllMembers then
        // yields an empty list instead of querying storage.
        filedId = DatabaseHelper.nullableLong(cursor, "g_group_id");
        filedUid = DatabaseHelper.string(cursor, "g_group_uid");
        filedName = DatabaseHelper.string(cursor, "g_group_name");
        state = DatabaseHelper.intValue(cursor, "g_group_state");
    }

    public Long getFiledId() {
        return filedId;
    }

    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    public String getFiledUid() {
        return filedUid;
    }

    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getRecentId() {
        return recentId;
    }

    public void setRecentId(long recentId) {
        this.recentId = recentId;
    }

    /** Pending work and end states of a group, kept as bits of state. */
    public enum GroupState {
        /**
         * Each constant's ordinal is its bit in state (INFO_NEEDED bit 0 = 1, DELETED bit 7 = 128,
         * KICKED bit 9 = 512), so reordering or inserting constants changes the meaning of every
         * stored state value.
         */
        INFO_NEEDED, GROUP_CREATED, MEMBER_ADDED, MEMBER_REMOVED, NAME_CHANGED, AVATAR_CHANGED,
        AVATAR_CHANGED_FIRST_TIME, DELETED, LEAVED, KICKED
    }

    private List<ChatMember> members;
    private MemberConfiguration configuration;
    private String syncProfile;
    private long avatarSize;

    /** The group as the server reports it: the members with their roles. */
    public ZangiGroup(SignalingGroupInfo info) {
        // filedId stays null and state 0 here; roles come from fromName, so an unknown role name
        // becomes MEMBER, and because the list is filled now, storage is never read for this
        // object.
        filedUid = info.getRoomUid();
        filedName = info.getName();
        members = new ArrayList<>();
        for (String member : info.getMembers()) {
            members.add(new ChatMember(member, MemberRole.fromName(info.getRole(member))));
        }
    }

    public Set<GroupState> getStateSet() {
        // Tests one bit per constant: state 160 (32 + 128) gives {AVATAR_CHANGED, DELETED}; bits
        // above bit 9 are ignored.
        Set<GroupState> set = EnumSet.noneOf(GroupState.class);
        for (GroupState s : GroupState.values()) {
            if ((state & (1 << s.ordinal())) != 0) {
                set.add(s);
            }
        }
        return set;
    }

    public void setStateInt(Set<GroupState> states) {
        // Clears every bit first, so the result holds exactly the given states; an empty set gives
        // 0.
        state = 0;
        for (GroupState s : states) {
            addToStateSet(s);
        }
    }

    public void addToStateSet(GroupState s) {
        // Setting a bit that is already set, or clearing one that is not, leaves state unchanged.
        state |= 1 << s.ordinal();
    }

    public void removeFromStateSet(GroupState s) {
        state &= ~(1 << s.ordinal());
    }

    public boolean isDeleted() {
        return getStateSet().contains(GroupState.DELETED);
    }

    public void addChangeGroupAvatarState() {
        addToStateSet(GroupState.AVATAR_CHANGED);
    }

    public void removeChangeGroupAvatarState() {
        removeFromStateSet(GroupState.AVATAR_CHANGED);
        // Both avatar bits are cleared together, the first-time flag included.
        removeFromStateSet(GroupState.AVATAR_CHANGED_FIRST_TIME);
    }

    /** Every member row, DELETED ones included; read from storage the first time. */
    public List<ChatMember> getAllMembers() {
        // Loaded once, so later storage changes are not seen here. The storage result is copied
        // into a new list, so addMember and removeMember edit only this object's list.
        if (members == null) {
            members = filedId == null ? new ArrayList<>()
                    : new ArrayList<>(ZangiEngine.getInstance().getMessageStorage().getGroupMembers(filedId));
        }
        return members;
    }

    /** The members still in the group. */
    public List<ChatMember> getActualMembers() {
        // Builds a new list on each call, so changing it does not change the group's members.
        List<ChatMember> actual = new ArrayList<>();
        for (ChatMember member : getAllMembers()) {
            if (member.getRole() != MemberRole.DELETED) {
                actual.add(member);
            }
        }
        return actual;
    }

    public boolean containsMember(String jid) {
        for (ChatMember member : getActualMembers()) {
            // A null jid argument never matches, since equals(null) is false.
            if (member.getMemberJid() != null && member.getMemberJid().equals(jid)) {
                return true;
            }
        }
        return false;
    }

    public void addMember(ChatMember member) {
        // Removing first keeps one entry per jid: re-adding a member, for example with a new role,
        // replaces the old entry and puts the new one at the end.
        removeMember(member);
        getAllMembers().add(member);
    }

    /** Removes the member with that jid, whatever its role. */
    public void removeMember(ChatMember member) {
        Iterator<ChatMember> it = getAllMembers().iterator();
        while (it.hasNext()) {
            String jid = it.next().getMemberJid();
            // Drops every entry with that jid, DELETED ones too; stored entries with a null jid,
            // and every entry when the given member's jid is null, are kept.
            if (jid != null && jid.equals(member.getMemberJid())) {
                it.remove();
            }
        }
    }

    /** This user's member entry, null when they are not in the group. */
    public ChatMember getMe() {
        // Compares against the logged-in username; a DELETED entry for this user counts as not
        // being in the group.
        String me = UserInfoHelper.INSTANCE.getUsername();
        for (ChatMember member : getActualMembers()) {
            if (member.getMemberJid() != null && member.getMemberJid().equals(me)) {
                return member;
            }
        }
        return null;
    }

    public ChatMember getOwner() {
        // Returns the first OWNER among the non-deleted members, in list order.
        for (ChatMember member : getActualMembers()) {
            if (member.getRole() == MemberRole.OWNER) {
                return member;
            }
        }
        return null;
    }

    public MemberConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MemberConfiguration configuration) {
        this.configuration = configuration;
    }

    public String getSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(String syncProfile) {
        this.syncProfile = syncProfile;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    /** group_create: the id, the name and the other members. */
    public static ZangiGroupChatJson toJsonObjForCreateGroup(ZangiGroup group) {
        // Members leave out this user, null jids and DELETED entries, so the JSON holds "to",
        // "name" and, when others remain, "members".
        ZangiGroupChatJson json = toJsonObj(group);
        json.setTitle(group.getFiledName());
        String me = UserInfoHelper.INSTANCE.getUsername();
        for (ChatMember member : group.getActualMembers()) {
            if (member.getMemberJid() != null && !member.getMemberJid().equals(me)) {
                json.getMembers().add(member.getMemberJid());
            }
        }
        return json;
    }

    /** A request for the group's state: the id alone. */
    public static ZangiGroupChatJson toGroupInfoJsonObj(ZangiGroup group) {
        // Only roomUid is set, so the JSON is just the "to" field.
        return toJsonObj(group);
    }

    public static ZangiGroupChatJson toJsonObj(ZangiGroup group) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(group.getFiledUid());
        return json;
    }
}
