package com.zalrebex.zangi.core.model.sms.info;

/** Name and size of the file a file message carries. */
public class ZangiFileInfo {

    private String fileName;
    private long fileSize;
    private String fileType;

    public ZangiFileInfo() {
    }

    public ZangiFileInfo(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** The file's extension, for example "pdf". */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
