package com.zalrebex.zangi.core.media.i;

/** Told when call audio should move to another output. */
public interface AudioRouteListener {
    void onHeadsetConnected();

    void onHeadsetDisconnected();

    void routeAudioToBluetooth();

    void routeAudioToHeadset();

    void routeAudioToSpeakerPhone();
}
