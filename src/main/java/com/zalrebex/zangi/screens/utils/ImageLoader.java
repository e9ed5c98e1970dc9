/*
 * Loads list images from file paths at a set size through the parent loader. processBitmap holds
 * each decode while pauseWork is set, and setPauseWork(false) wakes every held decode.
 */
package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zalrebex.zangi.core.utils.BitmapUtils;

import java.io.IOException;

/**
 * Loads the images of a list (data = an image file path) at the list's item size, the
 * placeholder showing meanwhile. While the list flings, work is paused: loads wait until it
 * resumes.
 */
public class ImageLoader extends com.zalrebex.project.screens.utils.ImageLoader {

    /**
     * The size passed to decodeThumbnail for every image.
     */
    private final int imageSize;
    private final int placeholder;
    private final Object pauseLock = new Object();
    /**
     * Read and written only while holding pauseLock.
     */
    private boolean pauseWork;

    private ImageLoader(Context context, int imageSize, int placeholder) {
        super(context, true);
        this.imageSize = imageSize;
        this.placeholder = placeholder;
    }

    public static ImageLoader create(Context context, int imageSize, int placeholder) {
        return new ImageLoader(context, imageSize, placeholder);
    }

    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) {
                // notifyAll, because several decodes may be held at once.
                pauseLock.notifyAll();
            }
        }
    }

    @Override
    public void loadImage(Object data, ImageView view, int placeholderId) {
        // A placeholder of 0 falls back to the one given at creation.
        super.loadImage(data, view, placeholderId != 0 ? placeholderId : placeholder);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        synchronized (pauseLock) {
            // Rechecked after every wake, so a decode goes on only once work is really resumed.
            while (pauseWork) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait gives null, so no image is shown for that item.
                    return null;
                }
            }
        }
        try {
            return BitmapUtils.decodeThumbnail(String.valueOf(data), imageSize);
        } catch (IOException e) {
            return null;
        }
    }
}
