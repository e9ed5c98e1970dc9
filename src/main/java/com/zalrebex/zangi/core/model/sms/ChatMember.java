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
}
