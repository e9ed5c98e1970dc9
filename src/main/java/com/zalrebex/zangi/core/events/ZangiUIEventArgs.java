package com.zalrebex.zangi.core.events;

import java.io.Serializable;

/** A call event for the call screens, sent in an Intent under EXTRA. */
public class ZangiUIEventArgs implements Serializable {
    public static final String EXTRA = "com.upcosystems.upco.ZangiUIEventArgs";

    private final String sessionId;
    private final UIEventType eventType;
    private final String remoteNumber;
    private final String description;
    private final boolean secured;

    public ZangiUIEventArgs(String sessionId, UIEventType eventType, String remoteNumber, String description, boolean secured) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteNumber = remoteNumber;
        this.description = description;
        this.secured = secured;
    }
}
