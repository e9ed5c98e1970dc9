package com.zalrebex.zangi.core.events;

import com.zalrebex.zangi.core.media.MediaType;

/** One call event for a session: its type, the other party and a description. */
public class InviteEventArgs {
    private final String sessionId;
    private final InviteEventType eventType;
    private final String remoteNumber;
    private final String description;
    /** Call events are for audio and video calls. */
    private final MediaType mediaType = MediaType.AudioVideo;

    public InviteEventArgs(String sessionId, InviteEventType eventType, String remoteNumber, String description) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteNumber = remoteNumber;
        this.description = description;
    }

    public String getSessionId() {
        return sessionId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getDescription() {
        return description;
    }
}
