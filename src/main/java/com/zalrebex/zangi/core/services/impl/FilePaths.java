package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.MainApplication;

import java.io.File;

/** Where the app keeps message files: its own media and the files it received. */
public final class FilePaths {

    /** The same folders for callers that reach them through an instance. */
    public static final FilePaths INSTANCE = new FilePaths();
    /** The same instance under the name the chat background screen uses. */
    public static final FilePaths paths = INSTANCE;

    private FilePaths() {
    }

    public String getMediaDir() {
        return getMediaFolder();
    }

    /** Map snapshots of location messages are kept with the media (msgId + ".png"). */
    public String getMapImagesDir() {
        return getMediaFolder();
    }

    public static String getMediaFolder() {
        return folder("media");
    }

    public static String getReceivedFolder() {
        return folder("received");
    }

    /** The chat background pictures fetched from the server. */
    public String getThumbsDir() {
        return folder("backgrounds/thumbs");
    }

    /** The chat backgrounds the user picked from the gallery. */
    public String getBackgroundsDir() {
        return folder("backgrounds/custom");
    }

    /** The app's folder on shared storage; the internal files folder when there is none. */
    public String getExternalDir() {
        File dir = MainApplication.getMainContext().getExternalFilesDir(null);
        return dir == null ? folder("") : dir.getAbsolutePath() + "/";
    }

    private static String folder(String name) {
        File dir = new File(MainApplication.getMainContext().getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
