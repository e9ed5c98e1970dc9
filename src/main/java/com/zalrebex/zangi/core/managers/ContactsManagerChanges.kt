package com.zalrebex.zangi.core.managers

/** Whether the address book must be checked for changes when the app returns to the foreground. */
object ContactsManagerChanges {
    var needCheckContactChanged = true
}
