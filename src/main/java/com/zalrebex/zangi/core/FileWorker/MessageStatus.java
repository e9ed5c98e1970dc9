package com.zalrebex.zangi.core.FileWorker;

/** Delivery state of a message, in the order it moves through them. */
public enum MessageStatus {
    pending(0),
    preAckServer(1),
    serverRecived(2),
    delivery(3),
    seen(4);

    private final int value;

    MessageStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
