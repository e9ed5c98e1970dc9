package com.zalrebex.zangi.core.service.transfer.listeners;

/** Events of one file transfer, by its transfer id. */
public interface FileTransferCallback {
    void onStart();

    void onProgress(int fileId, long len);

    void onComplete(int fileId, String remotePath);

    void onFailed(int fileId);

    void onCanceled(int fileId);
}
