package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.events.RegistrationEventArgs;

/** The messaging service as the signalling side reaches it. */
public interface MessagingServiceInterface {
    void markRead(String conversationCode);

    void onRegistrationEvent(RegistrationEventArgs args);

    /** The signalling login succeeded: queued messages may go out. */
    void onRegistered();
}
