/*
 * Stand-in for the native engine's event record (see ZangiWrapper): one signalling event as the
 * engine hands it to the app's RtmpCallback. Fields are those the app reads.
 */
package com.zalrebex.zangi.core;

public class RtmpEvent {
    public RtmpEventType eventType;
    /** Call id of a call event. */
    public String callId;
    /** New call id of a replaced call (busy_here_2). */
    public String incomingCallId;
    /** Number of the other party of a call. */
    public String callNumber;
    public String displayName;
    public String firstName;
    public String lastName;
    public String avatarHash;
    /** "video" for a video call. */
    public String callType;
    /** Call length in ms of a missed or ended call. */
    public long callTime;
    /** 1 for a call to a non-app number. */
    public int isVoip;
    /** True when this side ended the call. */
    public boolean isLocal;
    /** Server time of a successful login, ms. */
    public long registerTime;
    /** 0 for the signalling login, 1 for the messaging channel of the same login. */
    public int isXmppConnect;
    /** Status text: "401 Unauthorized" on a refused login, the call info of a status event. */
    public String messageType;
    /** Account settings JSON sent with a successful login, or null. */
    public String settings;
    public String syncNumber;
    public String activeUsersData;
    /** Extra integer of a video event. */
    public int bData;

    public RtmpEvent(RtmpEventType eventType) {
        this.eventType = eventType;
    }

    public int isbData() {
        return bData;
    }
}
