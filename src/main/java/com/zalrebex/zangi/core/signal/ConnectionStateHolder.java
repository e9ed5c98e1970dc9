package com.zalrebex.zangi.core.signal;

/** Holds the connection state of a call's media link. */
public abstract class ConnectionStateHolder {

    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATED
    }

    protected ConnectionState connectionState = ConnectionState.NONE;

    public ConnectionState getConnectionState() {
        return connectionState;
    }
}
