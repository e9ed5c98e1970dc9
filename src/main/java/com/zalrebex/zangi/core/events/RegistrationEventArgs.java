package com.zalrebex.zangi.core.events;

/** A change of the signalling registration: its type, a code and the server's phrase. */
public class RegistrationEventArgs {
    private final RegistrationEventType eventType;
    private final short code;
    private final String phrase;

    public RegistrationEventArgs(RegistrationEventType eventType, short code, String phrase) {
        this.eventType = eventType;
        this.code = code;
        this.phrase = phrase;
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }
}
