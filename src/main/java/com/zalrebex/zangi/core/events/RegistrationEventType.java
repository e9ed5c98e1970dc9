package com.zalrebex.zangi.core.events;

/** Registration states reported by the signalling service. */
public enum RegistrationEventType {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_OK,
    CONNECTION_NOK
}
