package com.zalrebex.zangi.core.utils.contacts

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.ContactFilterType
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

        /**
         * The contacts whose name (any case) or one of whose numbers starts with query, of the
         * filter (a ContactFilterType value): all, Zangi users only or the others. The flag is
         * the caller's and does not change the search.
         */
        fun searchContacts(query: String?, filter: Int, flag: Boolean): List<Contact> {
            val key = (query ?: "").lowercase()
            return synchronized(contacts) { ArrayList(contacts) }.filter { c ->
                val kind = filter == ContactFilterType.ALL.value ||
                    (filter == ContactFilterType.ZANGI.value) == c.isZangi
                kind && (c.name.lowercase().startsWith(key) || c.contactNumbers.any {
                    it.fullNumber?.startsWith(key) == true || it.number?.startsWith(key) == true
                })
            }
        }
    }
}
