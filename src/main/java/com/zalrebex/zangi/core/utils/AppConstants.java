package com.zalrebex.zangi.core.utils;

/** Keys of the settings store. */
public final class AppConstants {

    /** Set while the storage has not started since sign-in. */
    public static final String START_FLAG = "START_FLAG.com.beint.zangi.core.c.b";

    private AppConstants() {
    }
}
