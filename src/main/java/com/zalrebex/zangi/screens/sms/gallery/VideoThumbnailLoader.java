/*
 * Makes the thumbnails for the video grid, where ActiveScreenHolder asks processBitmap for each
 * item's bitmap.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder;

/** Loads the frame thumbnail of a VideoEntry; null for any other data. */
public class VideoThumbnailLoader extends ActiveScreenHolder {
    public VideoThumbnailLoader(Context ctx) {
        super(ctx);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        if (data instanceof VideoEntry) {
            // MINI_KIND asks the platform for a small frame image from the video at this path.
            return ThumbnailUtils.createVideoThumbnail(((VideoEntry) data).path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return null;
    }
}
