package com.zalrebex.zangi.core.enums;

/** How a chat search matches messages: by text, by sender, by day, or not at all. */
public enum MessageFilterType {
    NONE,
    MESSAGE,
    CONTACTS,
    DATE
}
