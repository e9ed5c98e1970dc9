package com.zalrebex.zangi.core.FileWorker;

import com.google.gson.Gson;

/** A file to send: where it is (fileUrl), its name without extension, its extension and size. */
public class FileTransferModelParametrs {
    private String fileUrl;
    private String fileName;
    private String fileType;
    private long fileSize;

    /** The file info of a file message's msgInfo (JSON); empty when it can't be read. */
    public static FileTransferModelParametrs getFileTransferModelParametrs(String msgInfo) {
        try {
            FileTransferModelParametrs p = new Gson().fromJson(msgInfo, FileTransferModelParametrs.class);
            return p != null ? p : new FileTransferModelParametrs();
        } catch (RuntimeException e) {
            return new FileTransferModelParametrs();
        }
    }

    /** The file info as the file message carries it (JSON). */
    public String toMsgInfo() {
        return new Gson().toJson(this);
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
