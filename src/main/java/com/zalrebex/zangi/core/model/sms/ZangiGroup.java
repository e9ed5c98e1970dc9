package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;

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
}
