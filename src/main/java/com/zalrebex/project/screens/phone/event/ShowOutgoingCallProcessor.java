/*
 * Callback contract with one no-argument method asking an implementer to handle an outgoing call.
 */
package com.zalrebex.project.screens.phone.event;

public interface ShowOutgoingCallProcessor {
    void processOutgoingCall();
}
