package com.zalrebex.zangi.core.utils;

import android.util.DisplayMetrics;

import com.zalrebex.zangi.MainApplication;

/** Image helpers; init sizes image thumbnails to the screen. */
public final class BitmapUtils {

    /** The longest side, in pixels, of an image thumbnail: the shorter side of the screen. */
    public static int maxSize;

    private BitmapUtils() {
    }

    public static void init() {
        DisplayMetrics metrics = MainApplication.getMainContext().getResources().getDisplayMetrics();
        maxSize = Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
