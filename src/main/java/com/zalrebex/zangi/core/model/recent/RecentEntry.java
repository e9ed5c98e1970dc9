/*
 * Holds one call of the recents list. The Cursor constructor reads the stored columns of a recent
 * row, setters fill the same fields for a call in progress, and getters derive a display number or
 * an e-mail from remoteNumber. Fields such as mediaType, startTime, trafficBytes, conferenceRoom
 * and the group object are not read from the cursor, so an entry loaded from storage has them at
 * their defaults.
 */
package com.zalrebex.zangi.core.model.recent;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;

/** One call in the recents list (recent table). */
public class RecentEntry {

    private long id;
    private String callId;
    private String remoteNumber;
    private String displayName;
    private long eventTime;
    private long duration;
    /**
     * Defaults to OUTGOING, which is also what RecentType.fromValue returns for a stored value it
     * does not know.
     */
    private RecentType status = RecentType.OUTGOING;
    private String info;
    private boolean videoCall;
    private boolean group;
    /** Set while the call is live (not stored). */
    private MediaType mediaType;
    private long startTime;
    private long endTime;
    private String conferenceRoom;
    private ZangiGroup zangiGroup;
    private long networkId;
    private String callName;
    private long trafficBytes;
    private boolean archived;

    public RecentEntry() {
    }

    /**
     * Reads the current row by column name, so the cursor must already be on a row; only the ten
     * recent_ columns are read.
     */
    public RecentEntry(Cursor cursor) {
        id = DatabaseHelper.longValue(cursor, "recent_id");
        callId = DatabaseHelper.string(cursor, "recent_call_id");
        remoteNumber = DatabaseHelper.string(cursor, "recent_number");
        displayName = DatabaseHelper.string(cursor, "recent_name");
        eventTime = DatabaseHelper.longValue(cursor, "recent_time");
        duration = DatabaseHelper.longValue(cursor, "recent_duration");
        // An unknown stored status, e.g. 9, falls back to OUTGOING instead of failing.
        status = RecentType.fromValue(DatabaseHelper.intValue(cursor, "recent_status"));
        info = DatabaseHelper.string(cursor, "recent_info");
        // Stored as an int: only 1 means true, so 0 or any other value reads as false.
        videoCall = DatabaseHelper.intValue(cursor, "recent_is_video") == 1;
        group = DatabaseHelper.intValue(cursor, "recent_is_group") == 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /** The other party as shown: an e-mail as it is, a number with its "+". */
    public String getDisplayNumber() {
        // A null remoteNumber is returned as null and never reaches PhoneUtils.
        return remoteNumber == null || remoteNumber.contains("@") ? remoteNumber : com.zalrebex.zangi.core.utils.PhoneUtils.getDisplayNumber(remoteNumber);
    }

    /** The other party's e-mail, when the call was with an e-mail user; else null. */
    public String getEmail() {
        return remoteNumber != null && remoteNumber.contains("@") ? remoteNumber : null;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public RecentType getStatus() {
        return status;
    }

    public void setStatus(RecentType status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Both startTime and getElapsedTime use wall-clock milliseconds, so their difference is the
     * call's running time, e.g. 65000 for 65 seconds.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Now, in the same clock as the start time. */
    public long getElapsedTime() {
        return System.currentTimeMillis();
    }

    /**
     * A duration of 0, the default, gives false.
     */
    public boolean hasDuration() {
        return duration > 0;
    }

    public String getConferenceRoom() {
        return conferenceRoom;
    }

    public void setConferenceRoom(String conferenceRoom) {
        this.conferenceRoom = conferenceRoom;
    }

    /** The group of a group call, or null. */
    public ZangiGroup getGroup() {
        return zangiGroup;
    }

    /**
     * Overloads setGroup(boolean), but writes the ZangiGroup field rather than the boolean flag,
     * so the argument type decides which field changes.
     */
    public void setGroup(ZangiGroup zangiGroup) {
        this.zangiGroup = zangiGroup;
    }

    public void setNetworkId(long networkId) {
        this.networkId = networkId;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public long getTrafficBytes() {
        return trafficBytes;
    }

    public void setTrafficBytes(long trafficBytes) {
        // Set by callers; the Cursor constructor leaves it at 0.
        this.trafficBytes = trafficBytes;
    }

    public boolean isArchived() {
        return archived;
    }
}
