/*
 * Lists the error kinds a service call can report; each constant is built from a string identical
 * to its own name.
 */
package com.zalrebex.zangi.core.services.impl

enum class ErrorCode(code: String) {
    VALIDATION_ERROR("VALIDATION_ERROR"),
    INVALID_NETWORK("INVALID_NETWORK"),
    SERVER_ERROR("SERVER_ERROR"),
    BILLING_SERVICE_ERROR("BILLING_SERVICE_ERROR"),
    NOT_JOINED("NOT_JOINED"),
    INVALID_USER("INVALID_USER"),
    NETWORK_BLOCKED("NETWORK_BLOCKED"),
    UNKNOWN("UNKNOWN")
}
