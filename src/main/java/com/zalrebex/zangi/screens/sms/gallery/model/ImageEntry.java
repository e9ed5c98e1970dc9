/*
 * Holds a media-store image's id, path, pixel size and date taken (path and dateTaken are
 * inherited fields); getType returns PHOTO_ENTRY so gallery code can tell it from a video.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.GalleryObject;

/** An image file of the device gallery, with its media-store id and size. */
public class ImageEntry extends GalleryObject {
    public int imageId;
    public int width;
    public int height;

    /**
     * The empty constructor leaves every field at its default, zero or null.
     */
    public ImageEntry() {
    }

    public ImageEntry(int imageId, String path, int width, int height, long dateTaken) {
        this.imageId = imageId;
        this.path = path;
        this.width = width;
        this.height = height;
        this.dateTaken = dateTaken;
    }

    @Override
    public GalleryObjectType getType() {
        return GalleryObjectType.PHOTO_ENTRY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
