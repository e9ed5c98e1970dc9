package com.zalrebex.zangi.core.queue;

/** How the sender wants to hear back about a queued entry. */
public enum DeliveryMode {
    none
}
