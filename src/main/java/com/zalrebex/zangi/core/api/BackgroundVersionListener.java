package com.zalrebex.zangi.core.api;

/** Told by the BackgroundService when a version check or a download of the chat backgrounds ends. */
public interface BackgroundVersionListener {
    /** The version of the backgrounds on the server; null when it could not be read. */
    void versionCheckFinished(String version);

    void downloadCompeted();
}
