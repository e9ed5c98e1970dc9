package com.zalrebex.zangi.core.endtoend.enums;

/** Whether a peer takes part in end-to-end encryption. */
public enum CryptSubscriptionStatus {
    OFF, ON
}
