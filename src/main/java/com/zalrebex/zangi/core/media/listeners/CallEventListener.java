package com.zalrebex.zangi.core.media.listeners;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/**
 * Told of each call event for the call screens (ringing, connected, ended...). A screen handles
 * the event in onUIEvent or, by default, in processUIEvent.
 */
public interface CallEventListener {
    default void onUIEvent(ZangiUIEventArgs event) {
        processUIEvent(event);
    }

    default void processUIEvent(ZangiUIEventArgs event) {
    }
}
