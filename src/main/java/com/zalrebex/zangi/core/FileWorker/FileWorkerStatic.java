package com.zalrebex.zangi.core.FileWorker;

import java.io.File;

/** File facts the transfers need. */
public final class FileWorkerStatic {

    public static final FileWorkerStatic INSTANCE = new FileWorkerStatic();

    private FileWorkerStatic() {
    }

    /** The size of the file at path, null when there is no such file. */
    public Long getFileLenght(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : null;
    }
}
