package com.zalrebex.project.core.model.sticker;

/** A sticker file being downloaded: its remote key, local path and transfer id. */
public class DownloadingItem {
    public String key;
    public String filePath;
    public int transferId;

    public DownloadingItem(String key, String filePath) {
        this.key = key;
        this.filePath = filePath;
    }
}
