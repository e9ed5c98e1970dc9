/*
 * Exposes a fixed log tag string through a read-only property.
 */
package com.zalrebex.zangi.managers

internal object ContactsManagerTags {

    private val getTag = "ContactsManagerHelper"

    val tag: String
        get() = getTag

}
