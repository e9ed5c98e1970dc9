/*
 * Callback contract passing a call identifier for a video call and, separately, for its
 * connection.
 */
package com.zalrebex.project.screens.phone.event;

public interface ShowVideoCallProcessor {
    void processVideoCall(String callId);
    void processVideoCallConnection(String callId);
}
