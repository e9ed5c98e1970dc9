package com.zalrebex.zangi.screens.sms.gallery.constants;

/** Keys of the extras the gallery screens pass to each other. */
public final class GalleryExtraKeys {
    public static final String VIDEO_ITEM = "com.upcosystems.upco.gallery.VIDEO_ITEM";
    public static final String DESTINATION_TYPE = "com.upcosystems.upco.gallery.DESTINATION_TYPE";

    private GalleryExtraKeys() {
    }
}
