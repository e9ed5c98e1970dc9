package com.zalrebex.zangi.core.Signaling;

/** A typing notice another user sent: who types, to which group if any, and whether it started. */
public class SignalingTyping {

    private String from;
    private String email;
    private String groupId;
    private int isGroup;
    private boolean typing;

    public SignalingTyping() {
    }

    public SignalingTyping(String from, String email, String groupId, int isGroup, boolean typing) {
        this.from = from;
        this.email = email;
        this.groupId = groupId;
        this.isGroup = isGroup;
        this.typing = typing;
    }

    public String getFrom() {
        return from;
    }

    public String getEmail() {
        return email;
    }

    public String getGroupId() {
        return groupId;
    }

    public int is_group() {
        return isGroup;
    }

    public boolean isTyping() {
        return typing;
    }
}
