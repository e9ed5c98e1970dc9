/*
 * Carries the raw fields of one signalling message through plain getters and setters: id, type as
 * text, body, info, rel and an edit flag. Nothing is parsed or checked here.
 */
package com.zalrebex.zangi.core.Signaling;

/** One message line as it came over the signalling link, before it becomes a ZangiMessage. */
public class SignalingMessage {

    private String msgId;
    /**
     * The type stays a string here, while ZangiMessage holds it as a MessageType.
     */
    private String msgType;
    private String msg;
    private String msgInfo;
    private String rel;
    /**
     * Stays false until setEdit(true) is called.
     */
    private boolean edit;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
