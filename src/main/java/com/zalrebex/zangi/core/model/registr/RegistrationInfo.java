package com.zalrebex.zangi.core.model.registr;

/** What the common storage keeps about a user's registration; no caller reads its fields yet. */
public class RegistrationInfo {
}
