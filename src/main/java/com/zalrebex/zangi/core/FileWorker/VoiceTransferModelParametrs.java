/*
 * A holder filled by setters and read by VoiceTransferModel, which copies path into the file path,
 * duration into the text, msgId into the id, and msgInfo and amplitudes into the message as they
 * are.
 */
package com.zalrebex.zangi.core.FileWorker;

/** A recorded voice file to send: its path, length in seconds (as text), id and waveform. */
public class VoiceTransferModelParametrs {
    private String path;
    private String duration;
    private String msgId;
    /**
     * Stored as given, without a copy, and nothing here checks it for null.
     */
    private byte[] amplitudes;
    private String msgInfo;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public byte[] getAmplitudes() {
        return amplitudes;
    }

    public void setAmplitudes(byte[] amplitudes) {
        this.amplitudes = amplitudes;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }
}
