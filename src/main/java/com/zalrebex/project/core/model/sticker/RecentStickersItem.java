package com.zalrebex.project.core.model.sticker;

/** A sticker the user sent lately, with when it was last used. */
public class RecentStickersItem {
    public int bucketId;
    public String name;
    public long time;

    public RecentStickersItem(int bucketId, String name, long time) {
        this.bucketId = bucketId;
        this.name = name;
        this.time = time;
    }
}
