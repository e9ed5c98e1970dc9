package com.zalrebex.project.core.utils;

import com.zalrebex.zangi.core.utils.PhoneUtils;

/** Number helpers of the project tree. */
public final class ZangiEngineUtils {

    private ZangiEngineUtils() {
    }

    /** The signed-in user's number (their username), or "" before sign-in. */
    public static String getCurrentRegisteredUserId() {
        return PhoneUtils.getUsername("");
    }
}
