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
}
