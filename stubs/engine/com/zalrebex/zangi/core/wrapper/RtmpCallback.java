/*
 * Stand-in for the native engine's callback interface (see ZangiWrapper): the app receives
 * signalling events through it.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

public interface RtmpCallback {
    int onRtmpEvent(RtmpEvent e);
}
