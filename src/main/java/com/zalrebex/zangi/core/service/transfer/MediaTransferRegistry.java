/*
 * Runs uploads and downloads of message files on the main executor, each under a fresh id that is
 * also written into the message. The running map holds each transfer's callback, or the no-op
 * NONE, until finish or cancel removes it. The atomic remove lets only one of them report, so a
 * cancelled transfer never reaches onComplete, onFailed or the sender. Until start sets started,
 * every transfer fails without touching the file store.
 */
package com.zalrebex.zangi.core.service.transfer;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.service.transfer.listeners.TransferRegistry;
import com.zalrebex.zangi.core.services.impl.FilePaths;
import com.zalrebex.zangi.core.transport.FileDownloaderImpl;
import com.zalrebex.zangi.core.transport.MessageSender;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The files of messages: an upload stores the message's file under its remote path, a download
 * brings it into the received folder and hands it to the messaging service.
 */
public class MediaTransferRegistry implements TransferRegistry<ZangiMessage, String> {

    private final MessageSender sender;
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, FileTransferCallback> running = new ConcurrentHashMap<>();
    /**
     * Volatile so the executor threads see the write made by start.
     */
    private volatile boolean started;

    public MediaTransferRegistry(MessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public int upload(ZangiMessage message, FileTransferCallback callback) {
        int id = begin(message, callback);
        MainApplication.getMainExecutor().execute(() -> {
            // Reads the message's temporary file and stores it under its remote path.
            boolean ok = started && FileDownloaderImpl.put(message.getFileRemotePath(), new File(message.getTmpFilePath()));
            finish(id, ok, message.getFileRemotePath());
        });
        return id;
    }

    @Override
    public int download(ZangiMessage message, FileTransferCallback callback) {
        int id = begin(message, callback);
        MainApplication.getMainExecutor().execute(() -> {
            // Remote path a/b.jpg becomes a_b.jpg, so nested paths land as flat names in the
            // received folder.
            File target = new File(FilePaths.getReceivedFolder(), message.getFileRemotePath().replace('/', '_'));
            boolean ok = started && FileDownloaderImpl.get(message.getFileRemotePath(), target);
            // The sender gets the file only when the transfer both succeeded and was not cancelled
            // first.
            if (finish(id, ok, message.getFileRemotePath()) && ok) {
                sender.onFileDownloaded(target.getPath(), message);
            }
        });
        return id;
    }

    private int begin(ZangiMessage message, FileTransferCallback callback) {
        int id = lastId.incrementAndGet();
        // Written into the message before the transfer starts, so it matches the id returned.
        message.setFileTransferId(id);
        // NONE replaces a null callback because ConcurrentHashMap rejects null values.
        running.put(id, callback != null ? callback : NONE);
        running.get(id).onStart();
        return id;
    }

    /** Reports the end of a transfer still running; false when it was cancelled meanwhile. */
    private boolean finish(int id, boolean ok, String remotePath) {
        // remove is atomic, so if cancel took the entry first this returns false and reports
        // nothing.
        FileTransferCallback callback = running.remove(id);
        if (callback == null) {
            return false;
        }
        if (ok) {
            callback.onComplete(id, remotePath);
        } else {
            callback.onFailed(id);
        }
        return true;
    }

    @Override
    public boolean cancel(int transferId) {
        FileTransferCallback callback = running.remove(transferId);
        if (callback == null) {
            return false;
        }
        callback.onCanceled(transferId);
        return true;
    }

    @Override
    public void setCallback(int transferId, FileTransferCallback callback) {
        if (running.containsKey(transferId)) {
            // null takes the callback off: the transfer goes on unheard.
            running.replace(transferId, callback != null ? callback : NONE);
        }
    }

    /**
     * Ignores every event; it is held for transfers whose caller gave no callback.
     */
    private static final FileTransferCallback NONE = new FileTransferCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int fileId, long len) {
        }

        @Override
        public void onComplete(int fileId, String remotePath) {
        }

        @Override
        public void onFailed(int fileId) {
        }

        @Override
        public void onCanceled(int fileId) {
        }
    };
}
