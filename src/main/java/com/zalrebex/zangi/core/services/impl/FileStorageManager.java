package com.zalrebex.zangi.core.services.impl;

/** Where received files are kept. */
public class FileStorageManager {

    public static final FileStorageManager instance = new FileStorageManager();

    /** The folder of received files, ending in "/". */
    public String getFilesDirectory() {
        return FilePaths.getReceivedFolder();
    }
}
