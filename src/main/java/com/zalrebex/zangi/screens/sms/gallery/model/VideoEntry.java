package com.zalrebex.zangi.screens.sms.gallery.model;

import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.GalleryObject;

/** A video file of the device gallery, with its media-store id and length in milliseconds. */
public class VideoEntry extends GalleryObject {
    public int videoId;
    public long duration;

    public VideoEntry() {
    }

    public VideoEntry(int videoId, String path, long duration, long dateTaken) {
        this.videoId = videoId;
        this.path = path;
        this.duration = duration;
        this.dateTaken = dateTaken;
    }

    @Override
    public GalleryObjectType getType() {
        return GalleryObjectType.VIDEO_ENTRY;
    }
}
