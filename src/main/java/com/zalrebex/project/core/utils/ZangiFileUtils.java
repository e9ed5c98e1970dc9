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

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Copies the photo or video file of the message into the device gallery (the shared images or
     * videos collection); false when the file is missing or cannot be written there.
     */
    public static boolean saveFile(com.zalrebex.zangi.core.model.sms.ZangiMessage message) {
        String path = message.getFilePath();
        if (!isFileExist(path)) {
            return false;
        }
        File source = new File(path);
        boolean video = message.getMessageType() == com.zalrebex.zangi.core.model.sms.MessageType.video;
        String mime = java.net.URLConnection.guessContentTypeFromName(source.getName());
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : video ? "video/mp4" : "image/jpeg");
        android.content.ContentResolver resolver = com.zalrebex.zangi.MainApplication.getMainContext().getContentResolver();
        android.net.Uri uri = resolver.insert(video ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (java.io.OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(source.toPath(), out);
            return true;
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            return false;
        }
    }

    /**
     * Opens the file at path in an app that shows files of its type (an extension such as "pdf");
     * "not supported" when the file is missing or no app takes it.
     */
    public static void openDocument(String path, String fileType, android.app.Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (!isFileExist(path)) {
                throw new IOException("no file " + path);
            }
            String type = fileType == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase(java.util.Locale.ROOT));
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (IOException | IllegalArgumentException | android.content.ActivityNotFoundException e) {
            Log.e(TAG, "openDocument: " + e);
            android.widget.Toast.makeText(activity, com.zalrebex.project.R.string.not_supported_image, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a received document: the file at path, or else the one of the file info's name in the
     * received folder.
     */
    public static void openDocumentByFileInfo(String path, com.zalrebex.zangi.core.model.sms.info.ZangiFileInfo fileInfo, android.app.Activity activity) {
        if (!isFileExist(path) && fileInfo != null && fileInfo.getFileName() != null) {
            path = new File(com.zalrebex.zangi.core.services.impl.FilePaths.getReceivedFolder(), fileInfo.getFileName()).getPath();
        }
        openDocument(path, fileInfo == null ? null : fileInfo.getFileType(), activity);
    }

    /** True when 10 MB or less is free for the app's files (the margin file sending keeps). */
    public static boolean isMemoryFull() {
        return com.zalrebex.zangi.core.utils.BitmapUtils.getFreeSpace() <= 10485760L;
    }

    /**
     * A file: uri gives its own path; any other uri (a content provider's) is copied once into the
     * app's "shared" folder under its display name, and that copy's path is returned.
     */
    public static String copyFileInAppStorageIfNeededAndReturnPath(android.net.Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        android.content.ContentResolver resolver = com.zalrebex.zangi.MainApplication.getMainContext().getContentResolver();
        String name = uri.getLastPathSegment();
        try (android.database.Cursor c = resolver.query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                name = c.getString(0);
            }
        }
        File dir = new File(com.zalrebex.zangi.MainApplication.getMainContext().getFilesDir(), "shared");
        folder(dir.getAbsolutePath());
        File target = new File(dir, new File(name == null ? String.valueOf(System.currentTimeMillis()) : name).getName());
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Can't open " + uri);
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target.getAbsolutePath();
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

    /**
     * The preview image of a link: a width x height bitmap on the given background colour (for
     * transparent images), with the source scaled to cover it (crop) or to fit at most maxSide
     * pixels (no crop), centred.
     */
    public static android.graphics.Bitmap getLinkImage(android.graphics.Bitmap source, int height, int width, int backgroundColor,
                                                      int maxSide, boolean crop) {
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        canvas.drawColor(backgroundColor);
        float scale = crop
                ? Math.max(width / (float) source.getWidth(), height / (float) source.getHeight())
                : Math.min(maxSide / (float) Math.max(source.getWidth(), source.getHeight()), 1f);
        float w = source.getWidth() * scale;
        float h = source.getHeight() * scale;
        android.graphics.RectF target = new android.graphics.RectF((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f);
        canvas.drawBitmap(source, null, target, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** The image at path decoded so that its longest side is at most size. */
    public static Bitmap scaleImage(String path, int size) throws IOException {
        return com.zalrebex.zangi.core.utils.BitmapUtils.decodeThumbnail(path, size);
    }
}
