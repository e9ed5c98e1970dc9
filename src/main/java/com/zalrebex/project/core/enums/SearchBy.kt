package com.zalrebex.project.core.enums

/** What the chat search looks for: message text, a member's messages, a date, or nothing. */
enum class SearchBy {
    NONE, MESSAGE, CONTACTS, DATE
}
