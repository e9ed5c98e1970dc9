package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;

/**
 * One URL found in a message text (message_links table); imageName names its preview image and
 * title is the title of the page, once its preview has fetched it.
 */
public class MessageLink {

    private final String msgId;
    private final String url;
    private String imageName;
    private String title;

    public MessageLink(String msgId, String url) {
        this.msgId = msgId;
        this.url = url;
    }

    public MessageLink(Cursor cursor) {
        this(DatabaseHelper.string(cursor, "link_msg_id"), DatabaseHelper.string(cursor, "link_url"));
        imageName = DatabaseHelper.string(cursor, "link_image_name");
        title = DatabaseHelper.string(cursor, "link_title");
    }

    public String getMsgId() {
        return msgId;
    }

    public String getUrl() {
        return url;
    }

    /** The URL, under the name the shared links screens use. */
    public String getUri() {
        return url;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
