package com.zalrebex.zangi.core.utils;

/** Setting keys and defaults of the signalling login. */
public final class Constants {
    /** Setting: notify this user when a contact joins (sent with the login as useCall). */
    public static final String JOIN_PUSH = "JOIN_PUSH";
    /** Default of JOIN_PUSH. */
    public static final boolean messagePreviewEnabled = true;

    private Constants() {
    }
}
