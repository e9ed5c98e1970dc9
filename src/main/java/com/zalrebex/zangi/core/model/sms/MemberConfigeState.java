package com.zalrebex.zangi.core.model.sms;

/** Who may do a group action (add members, rename, change the photo): everyone, or admins (1). */
public enum MemberConfigeState {
    ALL_MEMBERS(0), ONLY_ADMINS(1);

    public static final Companion Companion = new Companion();

    private final int value;

    MemberConfigeState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final class Companion {
        public MemberConfigeState valueOf(int value) {
            return value == ONLY_ADMINS.value ? ONLY_ADMINS : ALL_MEMBERS;
        }
    }
}
