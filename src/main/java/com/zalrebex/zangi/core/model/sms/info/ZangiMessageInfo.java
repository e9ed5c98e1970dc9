package com.zalrebex.zangi.core.model.sms.info;

/** Extra facts about a message (message_info table); hasLink is non-zero for text with a link. */
public class ZangiMessageInfo {

    private String msgId;
    private int hasLink;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getHasLink() {
        return hasLink;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    // Layout facts the chat measures once (-1 = not yet measured); not stored.
    private int hasSmile = -1;
    private float width = -1;
    private float lWidth = -1;

    public int getHasSmile() {
        return hasSmile;
    }

    public void setHasSmile(int hasSmile) {
        this.hasSmile = hasSmile;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getlWidth() {
        return lWidth;
    }

    public void setlWidth(float lWidth) {
        this.lWidth = lWidth;
    }
}
