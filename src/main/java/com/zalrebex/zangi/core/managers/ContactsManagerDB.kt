package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber

/** Turns address-book and server entries into stored contacts and numbers. */
object ContactsManagerDB {

    /**
     * The stored contact for an address-book entry: [existing] or the one stored under the same
     * identifier, else a new one with the entry's identifier (without its numbers), to be saved by
     * the caller; either way with the entry's names.
     */
    @JvmStatic
    fun addContactToDB(native: Contact, existing: Contact?): Contact {
        val contact = existing ?: ZangiEngine.getInstance().messageStorage().getContactByJid(native.identifire)
            ?: Contact().also { it.identifire = native.identifire }
        contact.firstName = native.firstName
        contact.lastName = native.lastName
        return contact
    }

    /** The stored number for an address-book number, linked to [contact]. */
    @JvmStatic
    fun createContactNumber(item: ContactNumber, contact: Contact): ContactNumber {
        val number = ContactNumberDao.getOrCreateNumber(item.fullNumber, item.email)
        if (item.number != null) number.number = item.number
        if (item.label != null) number.label = item.label
        number.addContact(contact)
        return number
    }

    /** The stored user number [fullNumber] (a server key), linked to [contact] both ways. */
    @JvmStatic
    fun createContactNumber(fullNumber: String, contact: Contact): ContactNumber {
        val number = ContactNumberDao.getOrCreateInternalNumber(fullNumber, null)
        number.addContact(contact)
        contact.addContactNumberObject(number)
        ContactNumberDao.saveNumber(number)
        return number
    }

    /** A new contact from a server entry (extId, firstName, lastName); null without an extId. */
    @JvmStatic
    fun createContact(map: HashMap<String, Any?>): Contact? {
        val extId = map["extId"] as? String ?: return null
        val contact = ZangiEngine.getInstance().messageStorage().getContactByJid(extId) ?: Contact()
        contact.identifire = extId
        contact.firstName = map["firstName"] as? String
        contact.lastName = map["lastName"] as? String
        return contact
    }
}
