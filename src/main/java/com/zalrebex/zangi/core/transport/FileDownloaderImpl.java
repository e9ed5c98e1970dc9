package com.zalrebex.zangi.core.transport;

import com.zalrebex.project.core.FileWorker.FileTransferProgress;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.FilePaths;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches message files from the server's file store (GET /files/messages/<remotePath> on the
 * server the engine names, or a GIF's whole address) into the received folder; also the PUT the
 * uploads use. A transfer for a message reports its progress to FileTransferProgress.
 */
public class FileDownloaderImpl implements FileDownloader {

    private static final String TAG = FileDownloaderImpl.class.getSimpleName();

    private MessageSender callback;

    @Override
    public void setCallback(MessageSender callback) {
        this.callback = callback;
    }

    @Override
    public void download(String remotePath, Object object) {
        MainApplication.getMainExecutor().execute(() -> {
            File target = new File(FilePaths.getReceivedFolder(), remotePath.replace('/', '_'));
            if (get(remotePath, target) && callback != null) {
                callback.onFileDownloaded(target.getPath(), object);
            }
        });
    }

    private static URL url(String remotePath) throws IOException {
        // A GIF's address is a whole address (where the GIF search service keeps it).
        if (remotePath.contains("://")) {
            return new URL(remotePath);
        }
        String server = ZangiWrapper.getUrlByType(0);
        return new URL(server.substring(0, server.lastIndexOf('/')) + "/files/messages/" + remotePath);
    }

    public static boolean put(String remotePath, File file) {
        return put(remotePath, file, null);
    }

    public static boolean get(String remotePath, File target) {
        return get(remotePath, target, null);
    }

    /** Stores the file under remotePath; false when the server did not take it. */
    public static boolean put(String remotePath, File file, String msgId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url(remotePath).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                copy(in, out, file.length(), msgId);
            }
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            Logger.error(TAG, "upload " + remotePath + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Writes the file stored under remotePath to target; false when there is none. */
    public static boolean get(String remotePath, File target, String msgId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url(remotePath).openConnection();
            if (connection.getResponseCode() != 200) {
                return false;
            }
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out, connection.getContentLengthLong(), msgId);
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "download " + remotePath + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the bytes; the message's progress is the share of total copied so far. */
    private static void copy(InputStream in, OutputStream out, long total, String msgId) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            if (msgId != null && total > 0) {
                FileTransferProgress.INSTANCE.setProgress(msgId, (double) done / total);
            }
        }
    }
}
