/*
 * Holds one member's status for one message in a chat, together with its time, and cannot change
 * after it is built. It is built either from direct values or from a cursor row, with the cursor
 * constructor passing each column to the main constructor.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;

/** The status of one group message for one member (message_status table). */
public class MessageStatusInfo {

    private final String msgId;
    private final String chat;
    private final String number;
    /**
     * The raw number from the status_value column; nothing here maps it to a named status.
     */
    private final int msgStatus;
    private final long time;

    public MessageStatusInfo(String msgId, String chat, String number, int msgStatus, long time) {
        this.msgId = msgId;
        this.chat = chat;
        this.number = number;
        this.msgStatus = msgStatus;
        this.time = time;
    }

    public MessageStatusInfo(Cursor cursor) {
        // The arguments must follow the main constructor's order (message id, jid, number, status,
        // time). Swapping two of the string columns would still compile but fill the wrong fields.
        this(DatabaseHelper.string(cursor, "status_msg_id"), DatabaseHelper.string(cursor, "status_jid"),
                DatabaseHelper.string(cursor, "status_number"), DatabaseHelper.intValue(cursor, "status_value"),
                DatabaseHelper.longValue(cursor, "status_time"));
    }

    public String getMsgId() {
        return msgId;
    }

    public String getChat() {
        return chat;
    }

    public String getNumber() {
        return number;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public long getTime() {
        return time;
    }
}
