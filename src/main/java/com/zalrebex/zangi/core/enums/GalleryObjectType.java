package com.zalrebex.zangi.core.enums;

/** Kind of an item picked from the device gallery. */
public enum GalleryObjectType {
    PHOTO_ENTRY,
    VIDEO_ENTRY
}
