package com.zalrebex.zangi.core.media.i;

import com.zalrebex.zangi.core.signal.AVSession2;

/** Told when a call changes state. */
public interface CallStateListener {
    default void onCallStateChanged(AVSession2.CallState newState) {
    }
}
