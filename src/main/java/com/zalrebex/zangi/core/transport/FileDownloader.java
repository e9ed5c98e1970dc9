package com.zalrebex.zangi.core.transport;

/** Fetches a file of the server's file store for a message. */
public interface FileDownloader {
    void setCallback(MessageSender callback);

    /** Fetches remotePath in the background; the callback hears the local path and the object. */
    void download(String remotePath, Object object);
}
