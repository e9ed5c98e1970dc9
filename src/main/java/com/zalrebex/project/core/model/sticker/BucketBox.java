package com.zalrebex.project.core.model.sticker;

/** A group (tab) of stickers inside a pack. */
public class BucketBox {
    public int id;
    public int bucketId;
    public String name;
}
