/*
 * Holds one group_members row. The Cursor constructor reads its four columns, and the role
 * constructor and setters fill the same fields for members not yet stored. memberType is kept as
 * an int and goes through MemberRole on each getRole and setRole; the number and display name are
 * derived from memberJid.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;

/** A member of a group chat as stored in group_members. */
public class ChatMember {

    private long groupId;
    private String memberJid;
    private String memberEmail;
    private int memberType;

    public ChatMember() {
    }

    public ChatMember(Cursor cursor) {
        groupId = DatabaseHelper.longValue(cursor, "gm_group_id");
        memberJid = DatabaseHelper.string(cursor, "gm_member_jid");
        memberEmail = DatabaseHelper.string(cursor, "gm_member_email");
        memberType = DatabaseHelper.intValue(cursor, "gm_member_type");
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public ChatMember(String memberJid, MemberRole role) {
        this.memberJid = memberJid;
        this.memberType = role.getValue();
    }

    /** memberType as a role. */
    public MemberRole getRole() {
        return MemberRole.fromValue(memberType);
    }

    public void setRole(MemberRole role) {
        memberType = role.getValue();
    }

    /** The member's number: the jid without a "/resource" part. */
    public String getNumber() {
        // split keeps the text before the first "/", so "123/abc" gives "123", and a jid without
        // "/" comes back whole.
        return memberJid == null ? null : memberJid.split("/")[0];
    }

    private String displayName;

    /** The name shown for the member: the one set, else "+" and the number. */
    public String getDisplayName() {
        // With no name set and a null jid, this gives "+null", because string concatenation writes
        // null as that text.
        return displayName != null ? displayName : "+" + getNumber();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Same jid and same role. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChatMember)) {
            return false;
        }
        ChatMember other = (ChatMember) o;
        // The same jid with a different role counts as a different member.
        return memberType == other.memberType && memberJid != null && memberJid.equals(other.memberJid);
    }

    @Override
    public int hashCode() {
        // Hashes only the jid, so members that differ only by role share a hash, and equals then
        // tells them apart.
        return memberJid == null ? 0 : memberJid.hashCode();
    }
}
