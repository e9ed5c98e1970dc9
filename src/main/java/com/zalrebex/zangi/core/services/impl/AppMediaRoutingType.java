package com.zalrebex.zangi.core.services.impl;

/** Where call audio plays, by the value the media layer takes. */
public enum AppMediaRoutingType {
    ROUTING_EARPIECE(0),
    ROUTING_SPEAKER(1),
    ROUTING_HEADSET_HARDWARE_CONNECTED(2),
    ROUTING_BLUETOOTH(3);

    private final int value;

    AppMediaRoutingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
