package com.zalrebex.zangi.core.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrebex.zangi.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File and picture helpers of the chat background screen. */
public final class ZangiFileUtils {

    private ZangiFileUtils() {
    }

    /** The server folder of the chat backgrounds, also their folder name below the external folder. */
    public static String getBackgroundsBucketDestination() {
        return "backgrounds";
    }

    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The smallest power of two that brings width x height within maxWidth x maxHeight. */
    public static int calculateSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** Decodes the picture at path reduced to at most maxSize pixels a side. */
    public static Bitmap decodeSampledBitmap(String path, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a picture: " + path);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxSize, maxSize);
        return BitmapFactory.decodeFile(path, options);
    }

    /** The file path behind the uri, or null when it names no file that can be read directly. */
    public static String getPathFromUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = MainApplication.getMainContext().getContentResolver()
                .query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (RuntimeException e) {
            // Providers without a DATA column: no path.
        }
        return null;
    }

    /** Writes the bitmap as a JPEG to path; makeFolders creates the missing folders first. */
    public static void saveBitmapFile(String path, Bitmap bitmap, boolean makeFolders) throws IOException {
        File file = new File(path);
        if (makeFolders && file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Can't write " + path);
            }
        }
    }
}
