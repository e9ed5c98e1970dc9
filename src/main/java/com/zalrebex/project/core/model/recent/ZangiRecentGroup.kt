package com.zalrebex.project.core.model.recent

import com.zalrebex.zangi.core.model.recent.RecentEntry

/**
 * A person as the recents list groups them: number, e-mail, name and the time of the latest entry.
 * The contact info screen shows it for a number that is not in the contacts.
 */
class ZangiRecentGroup() {
    var displayNumber: String? = null
    var displayEmail: String? = null
    var displayName: String? = null
    var date: Long = 0

    /** The group of a stored call-log entry. */
    constructor(entry: RecentEntry) : this() {
        displayNumber = entry.remoteNumber
        displayName = entry.displayName
        date = entry.eventTime
    }
}
