/*
 * Holds the fields of an unreadable-message notice through plain getters and setters: recipient,
 * email, message id, a reset flag and a transfer status. Nothing is checked or defaulted, so every
 * field is null and reset is false until a setter runs.
 */
package com.zalrebex.zangi.core.FileWorker;

/** A notice to a sender that their encrypted message could not be read here. */
public class BadMessageBean {

    private String to;
    private String email;
    private String msgId;
    private boolean reset;
    /**
     * One of the MessageTransferStatus states, left null if never set.
     */
    private MessageTransferStatus transferStatus;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public MessageTransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(MessageTransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }
}
