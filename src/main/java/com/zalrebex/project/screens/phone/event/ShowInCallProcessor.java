/*
 * Callback contract asking an implementer to show the in-call state, flagged by whether it is in
 * the background.
 */
package com.zalrebex.project.screens.phone.event;

public interface ShowInCallProcessor {
    void processInCall(boolean isBackground);
}
