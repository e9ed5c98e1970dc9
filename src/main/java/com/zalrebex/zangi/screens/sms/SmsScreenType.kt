package com.zalrebex.zangi.screens.sms

/**
 * Types of SMS screens.
 */
enum class SmsScreenType {
    /**
     * Chooses how the SMS screen behaves: the normal tab or forwarding.
     */
    SMS_TAB,
    FORWARD_SCREEN
}
