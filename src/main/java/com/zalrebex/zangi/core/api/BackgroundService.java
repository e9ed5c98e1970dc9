package com.zalrebex.zangi.core.api;

/**
 * The chat background pictures offered by the server: a version check, and the download of the
 * pictures of one server folder (the destination) into the thumbs folder.
 */
public interface BackgroundService extends BaseStorage {
    void addListener(BackgroundVersionListener listener);

    void removeListener(BackgroundVersionListener listener);

    void requestVersionCheck();

    void setDestination(String destination);

    void startDownload();
}
