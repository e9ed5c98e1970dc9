package com.zalrebex.project.core.utils.contactutils

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.storage.ContactCache
import java.util.Locale

/**
 * The stored contacts as the contact list shows them: the "add to favorites" row and the favorites
 * first, then the contacts sorted by name in sections headed by their first letter ("#" for names
 * that do not start with a letter).
 */
object ContactList {
    private val lock = Any()

    fun getContactListLock(): Any = lock

    fun getSize(): Int = ContactCache.getAllContacts().size

    /** Every contact, in sections. */
    fun getAllContactWrappers(): ArrayList<ContactWrapper> = wrap(ContactCache.getAllContacts(), true)

    /** Only contacts who use the app, in sections. */
    fun getInternalContactWrappers(): ArrayList<ContactWrapper> = wrap(ContactCache.getZangiContacts(), true)

    /** Contacts who use the app, in sections, without favorites: the members a chat can take. */
    fun getInternalContactWrappersForConversation(): ArrayList<ContactWrapper> =
        wrap(ContactCache.getZangiContacts(), false)

    fun getContactByFullNumberOrEmail(fullNumber: String?, email: String?): Contact? =
        ZangiEngine.getInstance().messageStorage().findContactNumber(fullNumber, email)?.firstContact

    /** Marks or unmarks all numbers of a contact as favorite and stores them. */
    fun updateFavorite(contact: Contact, favorite: Boolean) {
        synchronized(lock) {
            for (number in contact.contactNumbers) {
                number.isFavorite = favorite
                ZangiEngine.getInstance().messageStorage().saveContactNumber(number)
            }
        }
    }

    /**
     * Contacts whose name contains [key] or one of whose numbers or e-mails does (case ignored);
     * at most [limit] when limit > 0 (the first [limit] by name), only app users when [onlyZangi].
     */
    fun searchContactsWithNumbers(key: String?, limit: Int, onlyZangi: Boolean): List<Contact> {
        val k = key?.lowercase(Locale.getDefault()) ?: return emptyList()
        val source = if (onlyZangi) ContactCache.getZangiContacts() else ContactCache.getAllContacts()
        val found = source.sorted().filter { c ->
            c.name.lowercase(Locale.getDefault()).contains(k) || c.contactNumbers.any {
                it.number?.contains(k) == true || it.fullNumber?.contains(k) == true ||
                    it.email?.lowercase(Locale.getDefault())?.contains(k) == true
            }
        }
        return if (limit > 0 && found.size > limit) found.subList(0, limit) else found
    }

    private fun wrap(contacts: List<Contact>, withFavorites: Boolean): ArrayList<ContactWrapper> {
        val result = ArrayList<ContactWrapper>()
        synchronized(lock) {
            val sorted = contacts.sorted()
            if (withFavorites) {
                result.add(ContactWrapper(ContactWrapper.ADD_TO_FAVORITES, null))
                val favorites = sorted.filter { c -> c.contactNumbers.any { it.isFavorite } }
                if (favorites.isNotEmpty()) {
                    result.add(ContactWrapper(ContactWrapper.FAVORITES_HEADER, null))
                    favorites.forEach { result.add(ContactWrapper.favorite(it)) }
                }
            }
            var section: String? = null
            for (contact in sorted) {
                val first = contact.name.firstOrNull()
                val letter = if (first != null && first.isLetter()) first.uppercaseChar().toString() else "#"
                if (letter != section) {
                    section = letter
                    result.add(ContactWrapper(ContactWrapper.LETTER, letter))
                }
                val wrapper = ContactWrapper()
                wrapper.contactObj = contact
                result.add(wrapper)
            }
        }
        return result
    }
}
