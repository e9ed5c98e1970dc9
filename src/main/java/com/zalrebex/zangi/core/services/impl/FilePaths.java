package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.MainApplication;

import java.io.File;

/** Where the app keeps message files: its own media and the files it received. */
public final class FilePaths {

    private FilePaths() {
    }

    public static String getMediaFolder() {
        return folder("media");
    }

    public static String getReceivedFolder() {
        return folder("received");
    }

    private static String folder(String name) {
        File dir = new File(MainApplication.getMainContext().getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
