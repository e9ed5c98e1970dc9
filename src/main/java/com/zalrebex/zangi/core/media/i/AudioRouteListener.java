package com.zalrebex.zangi.core.media.i;

/**
 * Told when call audio should move to another output, and when the route or the devices change.
 * Each listener overrides the events it follows; the others do nothing.
 */
public interface AudioRouteListener {
    default void onHeadsetConnected() {
    }

    default void onHeadsetDisconnected() {
    }

    default void routeAudioToBluetooth() {
    }

    default void routeAudioToHeadset() {
    }

    default void routeAudioToSpeakerPhone() {
    }

    default void onSpeakerOn() {
    }

    default void onBluetoothOn() {
    }

    default void onBluetoothAvailable() {
    }

    default void onAudioRouteReset() {
    }

    default void restoreAudioRoute() {
    }

    default void onAudioResumed() {
    }

    default void onAudioPaused() {
    }

    default void onAudioDevicesChanged() {
    }

    default void onAudioFocusGained() {
    }

    default void onAudioFocusLost() {
    }

    default void onRouteChangeFailed() {
    }

    default void onRouteRestored() {
    }
}
