package com.zalrebex.project.core.services.aws;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.zangi.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Moves the files of one kind of object (T, identified by ID) to and from the server's file store:
 * PUT and GET of /files/<bucket>/<path> on the server. A subclass names the files of an object;
 * each file gets a transfer id and its events go through an AwsTransferListener.
 */
public abstract class ZangiFileTransferServiceImpl<T, ID> implements IZangiFileTransferService {

    protected final String TAG = getClass().getSimpleName();

    private static final AtomicInteger lastTransferId = new AtomicInteger();

    /** Transfers given up: a completion that still arrives is reported as failed. */
    final Set<Integer> canceledTransferId = ConcurrentHashMap.newKeySet();

    /** Further listeners of a transfer in progress, by transfer id. */
    private final Map<Integer, AwsEventCallback> transferListeners = new ConcurrentHashMap<>();

    /** Lists, off the main thread, the files to move for the object and hands them to the listener on the main thread. */
    public abstract void fetchTransferInfo(T obj, boolean isDownload, IZangiFileTransferService.FetchTransferListener fetchTransferListener);

    public abstract ID getId(T obj);

    public void downloadFile(T obj, AwsEventCallback callback) {
        fetchTransferInfo(obj, true, list -> startTransfers(list, callback, true));
    }

    /** The int its callers pass (0) selects nothing here. */
    public void uploadFile(T obj, AwsEventCallback callback, int ignored) {
        fetchTransferInfo(obj, false, list -> startTransfers(list, callback, false));
    }

    /** Removes the object from the file store, in the background. */
    public void deleteObject(String bucket, String key) {
        MainApplication.getMainExecutor().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open(bucket, key);
                connection.setRequestMethod("DELETE");
                Log.d(TAG, "deleteObject " + bucket + "/" + key + " -> " + connection.getResponseCode());
            } catch (IOException e) {
                Log.e(TAG, "deleteObject " + bucket + "/" + key + " failed: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    AwsEventCallback getTransferListenerFromMap(int id) {
        return transferListeners.get(id);
    }

    void removeTransferListenerFromMap(int id) {
        transferListeners.remove(id);
    }

    private void startTransfers(List<FileTransferInfo> list, AwsEventCallback callback, boolean download) {
        if (list == null || list.isEmpty()) {
            if (callback != null) {
                callback.onFetchFailed();
            }
            return;
        }
        for (FileTransferInfo info : list) {
            int id = lastTransferId.incrementAndGet();
            AwsTransferListener listener = new AwsTransferListener(this, callback, info.isDeleteAfterDownload(), id);
            MainApplication.getMainExecutor().execute(() -> transfer(info, id, listener, download));
        }
    }

    private void transfer(FileTransferInfo info, int id, AwsTransferListener listener, boolean download) {
        HttpURLConnection connection = null;
        try {
            File file = info.getFile();
            connection = open(info.getAmazonBucketName(), info.getAmazonFilePath());
            if (download) {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onFailed(id);
                    return;
                }
                File part = new File(file.getPath() + ".part");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    copy(in, out, id, listener);
                }
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
            } else {
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    copy(in, out, id, listener);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onFailed(id);
                    return;
                }
            }
            listener.onComplete(id, file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, (download ? "download " : "upload ") + info.getKey() + " failed: " + e.getMessage());
            listener.onError(id, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, int id, AwsTransferListener listener) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            listener.onProgress(id, done);
        }
    }

    /** The file store is on the server the engine names, under /files/ in place of the operation name. */
    private static HttpURLConnection open(String bucket, String path) throws IOException {
        String server = ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal());
        URL url = new URL(server.substring(0, server.lastIndexOf('/')) + "/files/" + bucket + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }
}
