package com.zalrebex.zangi.core.model.sms;

/** A group member's role; value is the number stored in gm_member_type. */
public enum MemberRole {
    MEMBER(0), ADMIN(1), OWNER(2), DELETED(3);

    private final int value;

    MemberRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MemberRole fromValue(int value) {
        for (MemberRole role : values()) {
            if (role.value == value) {
                return role;
            }
        }
        return MEMBER;
    }

    /** The role named by the server ("OWNER", "ADMIN", "MEMBER"); MEMBER for anything else. */
    public static MemberRole fromName(String name) {
        for (MemberRole role : values()) {
            if (role.name().equals(name)) {
                return role;
            }
        }
        return MEMBER;
    }
}
