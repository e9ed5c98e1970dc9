package com.zalrebex.zangi.screens.register

/** What the server said of the number or e-mail being signed in (CHECK_NUMBER). */
data class RegistrationObject(
        val number: String,
        val email: String,
        val registered: Boolean,
        val hasPassword: Boolean
)
