package com.zalrebex.zangi.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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

    /** The shape of an image as width * 100 / height (133 for 4:3); -1 when a side is unknown. */
    public static int calculateAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        return width * 100 / height;
    }

    public static int getBitmapAspectRatio(Bitmap bitmap) {
        return bitmap == null ? -1 : calculateAspectRatio(bitmap.getWidth(), bitmap.getHeight());
    }

    /** The longest side of an image thumbnail (maxSize once init ran). */
    public static int getThumbnailSize() {
        return maxSize > 0 ? maxSize : 512;
    }

    /** Decodes the image at path scaled down so its longest side is at most size. */
    public static Bitmap decodeThumbnail(String path, int size) throws IOException {
        if (path == null || !new File(path).exists()) {
            throw new IOException("no image at " + path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }

    /** Writes the bitmap to path as a JPEG. */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Free bytes in the app's storage. */
    public static long getFreeSpace() {
        return MainApplication.getMainContext().getFilesDir().getUsableSpace();
    }

    /** The msgInfo of an image or video: {"width":..,"height":..} of its file, "" when unknown. */
    public static String buildFileInfo(ZangiMessage message) {
        if (message.getFilePath() == null) {
            return "";
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(message.getFilePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return "";
        }
        return "{\"width\":\"" + bounds.outWidth + "\",\"height\":\"" + bounds.outHeight + "\"}";
    }

    /** The image at path, scaled to the thumbnail size when thumbnail is true; null without one. */
    public static Bitmap getBitmapFromPath(String path, boolean thumbnail) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            return thumbnail ? decodeThumbnail(path, getThumbnailSize()) : BitmapFactory.decodeFile(path);
        } catch (IOException e) {
            return null;
        }
    }
}
