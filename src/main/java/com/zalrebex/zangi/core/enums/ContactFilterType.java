package com.zalrebex.zangi.core.enums;

/** Which contacts a contact list shows. */
public enum ContactFilterType {
    ALL,
    ZANGI,
    NON_ZANGI;

    /** The filter as stored in the settings (its place in this list). */
    public int getValue() {
        return ordinal();
    }
}
