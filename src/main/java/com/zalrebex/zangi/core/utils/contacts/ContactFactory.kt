package com.zalrebex.zangi.core.utils.contacts

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact

/** Stores contacts; ContactFinder holds the contacts that contact search looks through. */
object ContactFactory {

    fun saveContact(contact: Contact) {
        ZangiEngine.getInstance().contactManager.updateContact(contact)
    }

    object ContactFinder {
        private val contacts = ArrayList<Contact>()

        fun addContact(contact: Contact) {
            synchronized(contacts) { contacts.add(contact) }
        }

        fun removeContacts(removed: List<Contact>) {
            synchronized(contacts) { contacts.removeAll(removed) }
        }
    }
}
