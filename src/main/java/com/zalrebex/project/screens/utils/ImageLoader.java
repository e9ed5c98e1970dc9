package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.project.core.utils.CacheManager;
import com.zalrebex.zangi.MainApplication;

/**
 * Loads images into views off the main thread. A subclass says how to make the image of a data
 * item (processBitmap); with the cache on, images are kept in the memory cache under the item's
 * text.
 */
public abstract class ImageLoader {

    /** The memory cache, or null when this loader does not cache. */
    protected CacheManager mImageCache;
    protected final Context mContext;

    protected ImageLoader(Context context, boolean cache) {
        mContext = context;
        mImageCache = cache ? CacheManager.INSTANCE : null;
    }

    /** The image of data, decoded on a background thread; null when there is none. */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Shows the image of data in view: from the cache at once, else decoded in the background.
     * placeholder (a drawable id, 0 for none) shows meanwhile; a view reused for other data in
     * the meantime is left alone.
     */
    public void loadImage(Object data, ImageView view, int placeholder) {
        if (data == null || view == null) {
            return;
        }
        String key = String.valueOf(data);
        Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (cached != null) {
            view.setTag(key);
            view.setImageBitmap(cached);
            return;
        }
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        view.setTag(key);
        MainApplication.getMainExecutor().execute(() -> {
            Bitmap bitmap = processBitmap(data);
            if (bitmap == null) {
                return;
            }
            if (mImageCache != null) {
                mImageCache.addBitmapToCache(key, bitmap);
            }
            view.post(() -> {
                if (key.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }
}
