package com.zalrebex.zangi.core.model.sms;

/** Whether this user shows others that they are online; sent as JSON. */
public class OnlineStatus {

    private final boolean online;

    public OnlineStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
