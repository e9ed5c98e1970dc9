package com.zalrebex.zangi.core.enums;

/** The kinds of shared media a conversation lists: photos and videos, files, links. */
public enum MediaType {
    MEDIA,
    FILE,
    LINK
}
