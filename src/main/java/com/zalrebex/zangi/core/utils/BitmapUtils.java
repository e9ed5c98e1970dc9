package com.zalrebex.zangi.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Image helpers; init sizes image thumbnails to the screen. */
public final class BitmapUtils {

    /** The longest side, in pixels, of an image thumbnail: the shorter side of the screen. */
    public static int maxSize;

    private BitmapUtils() {
    }

    /** The kind of file an extension ("pdf", "MP3") names; UNKNOWN for none. */
    public static com.zalrebex.zangi.core.enums.FileExtensionType getFileExtensionType(String extension) {
        if (extension == null || extension.isEmpty()) {
            return com.zalrebex.zangi.core.enums.FileExtensionType.UNKNOWN;
        }
        switch (extension.toLowerCase(java.util.Locale.ROOT)) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return com.zalrebex.zangi.core.enums.FileExtensionType.IMAGE;
            case "mp4": case "3gp": case "mkv": case "mov": case "webm": case "avi":
                return com.zalrebex.zangi.core.enums.FileExtensionType.VIDEO;
            case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "amr": case "flac":
                return com.zalrebex.zangi.core.enums.FileExtensionType.AUDIO;
            case "pdf": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx": case "txt": case "rtf": case "csv":
                return com.zalrebex.zangi.core.enums.FileExtensionType.DOCUMENT;
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return com.zalrebex.zangi.core.enums.FileExtensionType.ARCHIVE;
            default:
                return com.zalrebex.zangi.core.enums.FileExtensionType.UNSUPPORTED_DOCUMENT;
        }
    }

    /** A byte count for people: "512 B", "1.5 KB", "2.0 MB"; si counts in 1000s, else in 1024s. */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(unit));
        return String.format(java.util.Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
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
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > size) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * size / longest), Math.max(1, bitmap.getHeight() * size / longest), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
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

    /** The bitmap scaled down so that its longest side is at most the thumbnail size. */
    public static Bitmap processThumbnail(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int size = getThumbnailSize();
        if (longest <= size) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / longest, bitmap.getHeight() * size / longest, true);
    }

    /** The size of the image at uri (outWidth, outHeight), read without decoding it. */
    public static BitmapFactory.Options getBitmapOptions(android.content.Context context, android.net.Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        return options;
    }

    /** The largest power of two sample size that keeps both sides at least the requested ones. */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** True when less than 1 MB is left in the app's storage. */
    public static boolean isStorageFull() {
        return getFreeSpace() < 1024 * 1024;
    }

    /** Free bytes in the app's storage. */
    public static long getFreeSpace() {
        return MainApplication.getMainContext().getFilesDir().getUsableSpace();
    }

    /**
     * The msgInfo of an image or video: {"width":..,"height":..} of its file. Any other file (a
     * document) keeps the file info it carries (its name, type and size); "" when it has none.
     */
    public static String buildFileInfo(ZangiMessage message) {
        String carried = message.getMsgInfo() == null ? "" : message.getMsgInfo();
        if (message.getFilePath() == null || (message.getMessageType() != MessageType.image && message.getMessageType() != MessageType.video)) {
            return carried;
        }
        if (message.getMessageType() == MessageType.video) {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
                retriever.setDataSource(message.getFilePath());
                String width = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (width == null || height == null) {
                    return carried;
                }
                return "{\"width\":\"" + width + "\",\"height\":\"" + height + "\"}";
            } catch (RuntimeException e) {
                return carried;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(message.getFilePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return carried;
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
