/*
 * Callback contract through which an implementer receives one boolean for its open-chat state.
 */
package com.zalrebex.project.screens.phone.event;

public interface ChatEventProcessor {
    void setOpenChat(boolean value);
}
