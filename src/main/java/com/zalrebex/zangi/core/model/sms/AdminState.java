package com.zalrebex.zangi.core.model.sms;

/** Whether every member of a group is an admin (the group's "all admins" setting: 1). */
public enum AdminState {
    NOT_ALL_ADMIN(0), ALL_ADMIN(1);

    public static final Companion Companion = new Companion();

    private final int value;

    AdminState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final class Companion {
        public AdminState valueOf(int value) {
            return value == ALL_ADMIN.value ? ALL_ADMIN : NOT_ALL_ADMIN;
        }
    }
}
