package com.zalrebex.zangi.core.model.sms;

/** When a media message started its live time (seconds), kept per msgId in live_duration. */
public class LiveDuration {

    private final long startTime;
    private final String msgId;

    public LiveDuration(long startTime, String msgId) {
        this.startTime = startTime;
        this.msgId = msgId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getMsgId() {
        return msgId;
    }
}
