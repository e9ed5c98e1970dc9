package com.zalrebex.project.core.model.sticker;

/** A sticker picture of a group. */
public class BucketBoxImage {
    public int id;
    public int boxId;
    public String name;
}
