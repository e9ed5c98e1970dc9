package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;

/** A GIF kept on the device (gif_Table): its id, file paths, time of use and size. */
public class Giphy implements java.io.Serializable {

    private String id;
    private String path;
    private String thumbPath;
    private long time;
    private int width;
    private int height;

    public Giphy() {
    }

    /**
     * Where the GIF with the address (remote path) address lies once downloaded: the received
     * folder, under the address with '/' as '_' (as FileDownloaderImpl stores it).
     */
    public static String gifPath(String address) {
        return new java.io.File(com.zalrebex.zangi.core.services.impl.FilePaths.getReceivedFolder(), address.replace('/', '_')).getPath();
    }

    /** The still image of the GIF at address: the downloaded GIF itself, whose first frame shows. */
    public static String gifThumbPath(String address) {
        return gifPath(address);
    }

    public Giphy(Cursor cursor) {
        id = DatabaseHelper.string(cursor, "gif_id");
        path = DatabaseHelper.string(cursor, "gif_path");
        thumbPath = DatabaseHelper.string(cursor, "gif_thumb_path");
        time = DatabaseHelper.longValue(cursor, "gif_time");
        width = DatabaseHelper.intValue(cursor, "gif_width");
        height = DatabaseHelper.intValue(cursor, "gif_height");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
