package com.zalrebex.zangi.core.managers

/** Whether the address book must be checked for changes when the app returns to the foreground. */
object ContactsManagerChanges {
    var needCheckContactChanged = true

    private var observer: android.database.ContentObserver? = null

    fun isStartContactChangesManager(): Boolean = observer != null

    /** Watches the address book; each change is synced (see onContactChanged). */
    fun start() {
        if (observer != null) return
        val o = object : android.database.ContentObserver(com.zalrebex.zangi.MainApplication.getMainHandler()) {
            override fun onChange(selfChange: Boolean) = onContactChanged()
        }
        observer = o
        com.zalrebex.zangi.MainApplication.getMainContext().contentResolver
            .registerContentObserver(android.provider.ContactsContract.Contacts.CONTENT_URI, true, o)
    }

    fun onContactChanged() {
        needCheckContactChanged = false
        com.zalrebex.zangi.core.utils.ThreadUtils.runInBackground { ContactsManagerSync.syncContact() }
    }
}
