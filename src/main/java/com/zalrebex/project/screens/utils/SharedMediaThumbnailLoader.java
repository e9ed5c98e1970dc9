package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.utils.BitmapUtils;

/** Loads the thumbnails of the shared media grid from image file paths, through the memory cache. */
public class SharedMediaThumbnailLoader extends ImageLoader {

    public SharedMediaThumbnailLoader(Context context) {
        super(context, true);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return BitmapUtils.getBitmapFromPath((String) data, true);
    }
}
