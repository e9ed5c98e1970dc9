package com.zalrebex.zangi.core.service.transfer.listeners;

/** Moves the files of objects of type T (identified by K) to and from the server's file store. */
public interface TransferRegistry<T, K> {
    void start();

    int upload(T obj, FileTransferCallback callback);

    int download(T obj, FileTransferCallback callback);

    /** True when a transfer with that id was running and is now given up. */
    boolean cancel(int transferId);

    void setCallback(int transferId, FileTransferCallback callback);
}
