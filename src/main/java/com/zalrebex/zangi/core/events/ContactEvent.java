package com.zalrebex.zangi.core.events;

/** A contact's presence changed: its number, online state and last-seen time. */
public class ContactEvent {
    private final String number;
    private final int state;
    private final long lastSeen;

    public ContactEvent(String number, int state, long lastSeen) {
        this.number = number;
        this.state = state;
        this.lastSeen = lastSeen;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public long getLastSeen() {
        return lastSeen;
    }
}
