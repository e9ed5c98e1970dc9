package com.zalrebex.zangi.core.events;

public class RegistrationEventArgs {
}
