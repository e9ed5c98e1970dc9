package com.zalrebex.zangi.core.queue;

/** The kind of line a queue entry carries. */
public enum MessageQueueType {
    message
}
