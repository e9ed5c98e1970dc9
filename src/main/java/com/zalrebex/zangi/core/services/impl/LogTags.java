package com.zalrebex.zangi.core.services.impl;

/** Log tag of the message storage. */
public final class LogTags {

    private LogTags() {
    }

    public static String getTag() {
        return "ChatDataManager";
    }
}
