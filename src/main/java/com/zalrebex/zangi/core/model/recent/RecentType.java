package com.zalrebex.zangi.core.model.recent;

/** Kind of a call in the recents list; stored by its value. */
public enum RecentType {
    OUTGOING(0),
    INCOMING(1),
    MISSED(2),
    CALL_OUT(3),
    GROUP_OUTGOING(4),
    GROUP_INCOMING(5),
    MISSED_GROUP_CALL(6);

    private final int value;

    RecentType(int value) {
        this.value = value;
    }

    public int toValue() {
        return value;
    }

    public static RecentType fromValue(int value) {
        for (RecentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return OUTGOING;
    }
}
