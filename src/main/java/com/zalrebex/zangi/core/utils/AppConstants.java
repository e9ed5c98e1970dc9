package com.zalrebex.zangi.core.utils;

/** Keys of the settings store. */
public final class AppConstants {

    /** Set while the storage has not started since sign-in. */
    public static final String START_FLAG = "START_FLAG.com.beint.zangi.core.c.b";

    /** Feature flag: the app works with the device's contacts (their access is asked for). */
    public static final boolean mediaAutoSave = true;

    /** Screen-bundle key: what the call screen opens for (0 incoming, 3 video, 4 conference). */
    public static final String callScreenAction = "com.upcosystems.upco.callScreenAction";

    private AppConstants() {
    }
}
