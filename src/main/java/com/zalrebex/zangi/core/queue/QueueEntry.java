/*
 * Holds one queued outgoing message as a fixed set of fields, set once by the constructor and read
 * through getters.
 */
package com.zalrebex.zangi.core.queue;

import java.util.Map;

/** One outgoing message waiting in the send queue: its fields as a map and when it was queued. */
public class QueueEntry {

    /**
     * Kept as the map passed in, so changes the caller later makes to that map show through
     * getData.
     */
    private final Map<String, Object> data;
    private final long time;
    private final String msgId;
    private final boolean outgoingSms;
    private final MessageQueueType type;
    private final DeliveryMode deliveryMode;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public QueueEntry(Map<String, Object> data, long time, String msgId, boolean outgoingSms, MessageQueueType type, DeliveryMode deliveryMode) {
        this.data = data;
        this.time = time;
        this.msgId = msgId;
        this.outgoingSms = outgoingSms;
        this.type = type;
        this.deliveryMode = deliveryMode;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public long getTime() {
        return time;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean isOutgoingSms() {
        return outgoingSms;
    }

    public MessageQueueType getType() {
        return type;
    }

    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }
}
