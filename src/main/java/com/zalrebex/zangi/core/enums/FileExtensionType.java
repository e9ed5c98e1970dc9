package com.zalrebex.zangi.core.enums;

/** What kind of file a file message carries, judged by its extension. */
public enum FileExtensionType {
    IMAGE,
    VIDEO,
    AUDIO,
    DOCUMENT,
    ARCHIVE,
    UNSUPPORTED_DOCUMENT,
    UNKNOWN
}
