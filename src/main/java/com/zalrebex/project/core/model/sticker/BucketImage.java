package com.zalrebex.project.core.model.sticker;

/** A sticker picture of a pack. */
public class BucketImage {
    public int id;
    public int bucketId;
    public String name;
}
