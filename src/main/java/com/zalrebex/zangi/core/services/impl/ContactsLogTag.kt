package com.zalrebex.zangi.core.services.impl

/** Log tag of the contact sync. */
internal object ContactsLogTag {
    fun get(): String = "ContactsManager"
}
