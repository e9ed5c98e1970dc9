package com.zalrebex.project.core.model.sticker;

/** A sticker pack of the sticker market, as kept on the device. */
public class Bucket {
    public int id;
    public String key;
    public String name;
    public String avatarUrl;
    public long sortId;
    public boolean isFake;
    public boolean isShow = true;
    public boolean isDownloaded;
    public boolean isSeen;
}
