package com.zalrebex.zangi.screens.sms.gallery.model;

/** A photo picked to be sent. */
public class PhotoEntry extends ImageEntry {
    public PhotoEntry() {
    }

    public PhotoEntry(int imageId, String path, int width, int height, long dateTaken) {
        super(imageId, path, width, height, dateTaken);
    }
}
