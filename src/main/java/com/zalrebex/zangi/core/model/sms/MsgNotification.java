/*
 * Carries what a message notification needs: the chat jid, the group flag, the sender's display
 * fields, the shown text and time, plus the full message object in memory. Equality and hash
 * depend on jid alone, so a set or map of these keeps one entry per chat. It passes between
 * components as a Parcelable: the Parcel constructor reads the seven fields in the order
 * writeToParcel writes them. realMessage is not written, so it is null on the receiving side.
 */
package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/** A message notification: the chat, who it shows as, and the text. */
public class MsgNotification implements Parcelable {

    private String jid;
    private boolean group;
    private String displayName;
    private String displayNumber;
    private String displayEmail;
    private String message;
    private long timesTamp;
    private ZangiMessage realMessage;

    /** The chat the notification belongs to: the sender, or the group. */
    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    /** The text shown: the message, or a description of its kind. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimesTamp() {
        return timesTamp;
    }

    public void setTimesTamp(long timesTamp) {
        this.timesTamp = timesTamp;
    }

    public ZangiMessage getRealMessage() {
        return realMessage;
    }

    public void setRealMessage(ZangiMessage realMessage) {
        this.realMessage = realMessage;
    }

    /** One notification per chat: equal jids are the same notification. */
    @Override
    public boolean equals(Object o) {
        // Equal only when the other object is a MsgNotification with the same non-null jid; a
        // notification whose jid is null matches no notification.
        return o instanceof MsgNotification && jid != null && jid.equals(((MsgNotification) o).jid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the jid's hash, or 0 for a null jid.
        return jid == null ? 0 : jid.hashCode();
    }
    public MsgNotification() {
    }

    protected MsgNotification(Parcel in) {
        // Reads must follow writeToParcel's order exactly (jid, group, name, number, email,
        // message, time); group travels as an int, with 1 meaning true.
        jid = in.readString();
        group = in.readInt() == 1;
        displayName = in.readString();
        displayNumber = in.readString();
        displayEmail = in.readString();
        message = in.readString();
        timesTamp = in.readLong();
    }

    /** Travels in the notification's reply intent; the message object stays behind. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        // A new field must be written here and read at the same place in the Parcel constructor,
        // or every later field comes out shifted.
        dest.writeInt(group ? 1 : 0);
        dest.writeString(displayName);
        dest.writeString(displayNumber);
        dest.writeString(displayEmail);
        dest.writeString(message);
        dest.writeLong(timesTamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };
}
