package com.zalrebex.project.core.model

import com.zalrebex.zangi.core.model.contact.ContactNumber

/** Where the contact info screen was opened from. */
enum class FORWICHSCREEN {
    BUBLE_CLICK
}

/** A contact shown on the contact info screen without being in the address book (a contact card's). */
class ModelForContactInfoFragment {
    var date: Long = 0
    var displayName: String? = null
    var displayNumber: String? = null
    var forWichScreen: FORWICHSCREEN? = null
    var numbers: ArrayList<ContactNumber>? = null
    private var internal = false

    /** Whether the contact uses the app. */
    fun setInternal(internal: Boolean) {
        this.internal = internal
    }

    fun isInternal(): Boolean = internal
}
