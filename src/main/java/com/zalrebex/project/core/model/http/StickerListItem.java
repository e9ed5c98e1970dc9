package com.zalrebex.project.core.model.http;

/** A pack offered in the sticker market list. */
public class StickerListItem {
    public int bucketId;
    public String key;
    public String name;
    public boolean free;
}
