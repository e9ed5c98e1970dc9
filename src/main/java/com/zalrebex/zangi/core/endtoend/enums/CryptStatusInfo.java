package com.zalrebex.zangi.core.endtoend.enums;

/** What storing a user's subscription changed: a new entry, a changed status, or nothing. */
public enum CryptStatusInfo {
    NEW,
    CHANGED,
    UNCHANGED
}
