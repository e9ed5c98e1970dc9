/*
 * Copies the fields an upload needs out of a ZangiMessage in one configure call, so later steps
 * read them here rather than from the message. Only compress can change afterwards. The other
 * fields have no setters, so they keep their defaults (null, false, 0) until configure runs.
 */
package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/** What an upload of a message file needs to know, taken from the message. */
public class FileTransferBean {

    private String msgId;
    private MessageType messageType;
    private String email;
    private String fileExtension;
    private MessageStatus status;
    private MessageTransferStatus transferStatus;
    private long lenght;
    private String fileRemotePath;
    private String filePath;
    private String msgInfo;
    private String msg;
    private String to;
    private boolean group;
    private boolean personal;
    private byte[] byteData;
    private String forwardId;
    private String fileUrl;
    private String replyId;
    private boolean compress;

    /**
     * Call before any getter. When the message has no ext, the extension is the text after the
     * last dot of its file path: /a/photo.jpg gives jpg. A path with no dot gives the whole path,
     * since lastIndexOf returns -1 and substring then starts at 0.
     */
    public void configure(ZangiMessage message) {
        msgId = message.getMsgId();
        messageType = message.getMessageType();
        email = message.getEmail();
        // The receiver takes the remote path only from a message that names its extension.
        fileExtension = message.getExt() != null ? message.getExt()
                : message.getFilePath().substring(message.getFilePath().lastIndexOf('.') + 1);
        status = message.getStatus();
        transferStatus = message.getTransferStatus();
        lenght = message.getFileSize();
        // An absent remote path is stored as the empty string, so getFileRemotePath never returns
        // null after configure.
        fileRemotePath = message.getFileRemotePath() == null ? "" : message.getFileRemotePath();
        // filePath is the message's temporary file, not the file path used for the extension
        // fallback above.
        filePath = message.getTmpFilePath();
        msgInfo = message.getMsgInfo();
        msg = message.getMsg();
        to = message.getTo();
        group = message.isGroup();
        personal = message.isPersonal();
        byteData = message.getByteData();
        // Three fields are renamed on the way: rel becomes forwardId, extra becomes fileUrl and
        // repId becomes replyId.
        forwardId = message.getRel();
        fileUrl = message.getExtra();
        replyId = message.getRepId();
    }

    public String getMsgId() {
        return msgId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getEmail() {
        return email;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public MessageTransferStatus getTransferStatus() {
        return transferStatus;
    }

    public long getLenght() {
        return lenght;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public String getMsg() {
        return msg;
    }

    public String getTo() {
        return to;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isPersonal() {
        return personal;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public String getForwardId() {
        return forwardId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getReplyId() {
        return replyId;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
}
