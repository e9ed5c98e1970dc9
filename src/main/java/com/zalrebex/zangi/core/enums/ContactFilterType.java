package com.zalrebex.zangi.core.enums;

/** Which contacts a contact list shows. */
public enum ContactFilterType {
    ALL,
    ZANGI,
    NON_ZANGI
}
