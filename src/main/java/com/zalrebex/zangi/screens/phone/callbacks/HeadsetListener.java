package com.zalrebex.zangi.screens.phone.callbacks;

/** Told when a wired headset is plugged in or out during a call. */
public interface HeadsetListener {
    void onHeadsetConnected();

    void onHeadsetDisconnected();
}
