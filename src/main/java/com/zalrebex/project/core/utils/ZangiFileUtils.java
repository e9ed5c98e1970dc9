package com.zalrebex.project.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.project.core.services.impl.PathManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers of the project tree. */
public final class ZangiFileUtils {
    private static final String TAG = ZangiFileUtils.class.getSimpleName();

    private ZangiFileUtils() {
    }

    /** Creates the app's folders where missing; false when one of them can't be made. */
    public static boolean checkFoldersExisting() {
        return folder(PathManager.INSTANCE.getPROFILE_IMAGE_DIR()) && folder(PathManager.INSTANCE.getGROUP_CHAT_DIR());
    }

    private static boolean folder(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Copies the file at sourcePath to <dirPath>/<name>.png, making the folder; a missing source copies nothing. */
    public static void copyFileToPNG(String sourcePath, String dirPath, String name) {
        File source = new File(sourcePath);
        if (!source.isFile()) {
            Log.e(TAG, "copyFileToPNG: no file " + sourcePath);
            return;
        }
        File dir = new File(dirPath);
        dir.mkdirs();
        File target = new File(dir, name + ".png");
        if (target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
            return;
        }
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToPNG " + sourcePath + " failed: " + e.getMessage());
        }
    }

    /** Decodes the image file at the largest power-of-two reduction still at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Deletes the folder and everything in it. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return dir.delete();
    }
}
