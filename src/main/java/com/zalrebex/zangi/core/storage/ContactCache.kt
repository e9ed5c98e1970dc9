/*
 * Keeps in-memory indexes of contacts and contact numbers, which load() fills from
 * ContactNumberDao and the engine's contact manager. Numbers are found by id, or through one key
 * map that holds both full numbers and lowercased emails. Contacts are found by identifier and id,
 * and are split into zangi and non-zangi lists. Until load() finishes, the initialized flag keeps
 * adds and removes from posting EventBus events, clearing avatars or updating
 * ContactFactory.ContactFinder; after that, each change is broadcast. clear() resets the flag, so
 * load() must run again before notifications resume.
 */
package com.zalrebex.zangi.core.storage

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.contacts.ContactFactory
import java.util.Collections
import java.util.LinkedList
import java.util.Locale

object ContactCache {

    /**
     * Several ids can point to one ContactNumber when rows share a full number or email; see
     * addContactNumber.
     */
    private val numbersById: MutableMap<Long, ContactNumber> = HashMap()
    /**
     * Full numbers and lowercased emails share this map, so a number key and an email key may
     * resolve to the same object.
     */
    private val numbersByFullNumber: MutableMap<String, ContactNumber> = hashMapOf()
    private val contactsById: MutableMap<Long, Contact> = HashMap()
    private val contactsByIdentifier: MutableMap<String, Contact> = HashMap()
    /**
     * Only this list is synchronized; the other collections are plain LinkedList or HashMap
     * instances.
     */
    private val allContacts: MutableList<Contact> = Collections.synchronizedList(LinkedList<Contact>())
    private val zangiContacts: MutableList<Contact> = LinkedList()
    private val nonZangiContacts: MutableList<Contact> = LinkedList()
    private val allNumbers: MutableList<ContactNumber> = LinkedList()

    private var initialized: Boolean = false

    /**
     * Stores contactNumber under id only if the object's own id is set; the id argument may differ
     * from that own id.
     */
    private fun indexNumberById(contactNumber: ContactNumber, id: Long) {
        if (contactNumber.id != null) {
            numbersById[id] = contactNumber
        }
    }

    fun getContactNumberById(id: Long): ContactNumber? = numbersById[id]

    /**
     * Email keys are lowercased with the default locale, matching the lowercasing done in
     * getContactNumber.
     */
    private fun indexContactNumber(contactNumber: ContactNumber) {
        val fullNumber: String? = contactNumber.fullNumber
        if (fullNumber != null && fullNumber != "") {
            // add by full number
            numbersByFullNumber[fullNumber] = contactNumber
        }

        val email: String? = contactNumber.email
        if (email != null && email != "") {
            // add by email
            numbersByFullNumber[email.lowercase(Locale.getDefault())] = contactNumber
        }
    }

    /**
     * Tries the full number first and then the lowercased email; an empty string counts as absent
     * for both.
     */
    fun getContactNumber(fullNumber: String?, email: String?): ContactNumber? {
        var contactNumber: ContactNumber? = null

        // find by full number
        if (fullNumber != null && fullNumber != "") {
            contactNumber = numbersByFullNumber[fullNumber]
        }

        if (contactNumber != null) {
            return contactNumber
        }

        if (email != null && email != "") {
            // find by email
            val mail: String = email.lowercase(Locale.getDefault())
            contactNumber = numbersByFullNumber[mail]

            // if contact number has no full number, set it as found with email
            if (contactNumber != null
                && (contactNumber.fullNumber == null || contactNumber.fullNumber == "")
                && fullNumber != null && fullNumber != ""
            ) {
                contactNumber.fullNumber = fullNumber
                numbersByFullNumber[fullNumber] = contactNumber
            }
        }

        return contactNumber
    }

    /**
     * Both getters return a fresh copy, so changes to the returned list do not touch the cache.
     */
    fun getZangiContacts(): List<Contact> {
        return LinkedList(zangiContacts)
    }

    fun getAllContacts(): List<Contact> {
        return LinkedList(allContacts)
    }

    fun getContactByIdentifier(identifier: String?): Contact? {
        if (identifier == null) return null
        return contactsByIdentifier[identifier]
    }

    /**
     * Ignores null contacts and those without identifire. A contact whose identifier is already
     * cached is neither replaced nor re-indexed; the cached instance only gets a change
     * notification, and only after load().
     */
    fun addContact(contact: Contact?) {
        if (contact?.identifire != null) {
            val contactInCache: Contact? = getContactByIdentifier(contact.identifire)
            if (contactInCache != null) {
                if (initialized) {
                    notifyContactChanged(contactInCache)
                }
                return
            }

            allContacts.add(contact)

            contactsByIdentifier[contact.identifire] = contact

            if (contact.id != null) {
                contactsById[contact.id!!] = contact
            }

            if (contact.isZangi) {
                zangiContacts.add(contact)
            } else {
                nonZangiContacts.add(contact)
            }

            // During load(), contacts are not handed to ContactFinder one at a time.
            if (initialized) {
                ContactFactory.ContactFinder.addContact(contact)
            }

            notifyContactChanged(contact)
        }
    }

    /**
     * clear cache
     */
    fun clear() {
        contactsByIdentifier.clear()
        contactsById.clear()
        allContacts.clear()
        zangiContacts.clear()
        nonZangiContacts.clear()
        // The number indexes and allNumbers are kept; clearNumberContacts only drops each number's
        // links to contacts, and resetting initialized silences notifications until load() runs
        // again.
        clearNumberContacts()
        initialized = false
    }

    /**
     * clear cached contacts from contact numbers
     */
    fun clearNumberContacts() {
        for (contactNumber in allNumbers) {
            contactNumber.clearContacts()
        }
    }

    /**
     * Clears the profile sync flag of every cached number, as resetSyncProfiles does in the database.
     */
    fun clearSyncProfiles() {
        for (contactNumber in allNumbers) {
            contactNumber.isSyncProfile = false
        }
    }

    /**
     * contactNumber.id must be non-null because both branches use !!. A number already cached by
     * full number or email is not added again; its new id is mapped to the cached object, so
     * cached id 5 and incoming id 9 for the same number leave both 5 and 9 pointing at the cached
     * instance.
     */
    fun addContactNumber(contactNumber: ContactNumber) {
        val cached: ContactNumber? = getContactNumber(contactNumber.fullNumber, contactNumber.email)
        if (cached != null) {
            if (initialized) {
                EventBus.dispatcher.post(EventBus.EventType.CONVERSATION_CONTACT_NUMBER_CHANGED, cached.fullNumber)
            }

            val id: Long = contactNumber.id!!
            if (numbersById[id] == null) {
                indexNumberById(cached, id)
            }
        } else {
            // Only the insertion of a new number happens under this lock.
            synchronized(this) {
                allNumbers.add(contactNumber)

                indexContactNumber(contactNumber)
                indexNumberById(contactNumber, contactNumber.id!!)
            }

            // Clears the stored profile image for the number, then tells listeners about every
            // contact linked to it and about the number itself.
            if (initialized) {
                AvatarManager.removeProfileImageCache(contactNumber.fullNumber)
                for (contact in contactNumber.getContacts()) {
                    EventBus.dispatcher.post(EventBus.EventType.CONTACT_CHANGED, contact.identifire)
                }
                EventBus.dispatcher.post(EventBus.EventType.CONVERSATION_CONTACT_NUMBER_CHANGED, contactNumber.fullNumber)
            }
        }
    }

    /**
     * Unlinks the contact from each of its numbers first, then removes it from every list and map;
     * the notification comes last and is sent only after load().
     */
    fun removeContact(contact: Contact?) {
        if (contact == null) return

        val contactNumbers = contact.getContactNumbers()
        for (contactNumber in contactNumbers) {
            contactNumber.removeContact(contact)
        }

        allContacts.remove(contact)
        zangiContacts.remove(contact)
        nonZangiContacts.remove(contact)
        contactsByIdentifier.remove(contact.identifire)

        if (contact.id != null) {
            contactsById.remove(contact.id!!)
        }

        if (initialized) {
            val contacts = ArrayList<Contact>()
            contacts.add(contact)
            ContactFactory.ContactFinder.removeContacts(contacts)
        }

        notifyContactChanged(contact)
    }

    /**
     * Numbers are loaded before contacts, and initialized is set only at the end, so the bulk load
     * posts no events, clears no avatars and makes no per-contact ContactFinder updates.
     */
    fun load() {
        loadContactNumbers()
        loadContacts()

        initialized = true
    }

    private fun loadContactNumbers() {
        val contactNumbers = ContactNumberDao.getAllNumbers()
        for (contactNumber in contactNumbers) {
            addContactNumber(contactNumber)
        }
    }

    private fun loadContacts() {
        val engine: ZangiEngine = ZangiEngine.getInstance()
        val contacts = engine.getContactManager().getContacts()
        for (contact in contacts) {
            // Contacts flagged as deleted are not cached.
            if (contact.isDeletedObject) {
                continue
            }
            addContact(contact)
        }
    }

    /**
     * Does nothing before load() or when there is no identifier; otherwise drops the contact's
     * avatar for recalculation, posts CONTACT_CHANGED and then one
     * CONVERSATION_CONTACT_NUMBER_CHANGED per linked number.
     */
    private fun notifyContactChanged(contact: Contact?) {
        if (contact?.identifire == null || !initialized) {
            return
        }

        AvatarManager.removeContactAvatarForRecalculate(contact.identifire)

        EventBus.dispatcher.post(EventBus.EventType.CONTACT_CHANGED, contact.identifire)

        for (contactNumber in contact.getContactNumbers()) {
            EventBus.dispatcher.post(EventBus.EventType.CONVERSATION_CONTACT_NUMBER_CHANGED, contactNumber.fullNumber)
        }
    }
}
