package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.core.enums.GalleryObjectType;

import java.io.Serializable;

/** An item of the device gallery (a photo or a video file) that can be picked and sent. */
public abstract class GalleryObject implements Serializable {
    public String path;
    public long dateTaken;

    public abstract GalleryObjectType getType();

    public String getPath() {
        return path;
    }
}
