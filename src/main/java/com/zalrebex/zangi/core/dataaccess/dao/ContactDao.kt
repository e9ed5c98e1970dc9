/*
 * Reads and writes rows of the contacts table through the shared DatabaseHelper handle, using
 * readList, readFirst and count, which log a database error and return what was read, and
 * logErrors for writes. A row keeps its numbers as a comma list of number row ids in
 * contact_number_ids. Reading resolves those ids through ContactCache and links contact and number
 * both ways; writing joins the ids of the contact's numbers back into the list. Number rows are
 * saved through ContactNumberDao, and resetContacts rebuilds ContactCache.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.storage.ContactCache
import java.util.TreeSet

/**
 * Data access for the contacts table. A contact row lists the row ids of its numbers; reading a
 * contact links it with those numbers as cached in ContactCache.
 */
class ContactDao(private val context: Context) {

    private val tag: String = ContactDao::class.java.simpleName

    /**
     * The handle is fetched on each call rather than kept, so after DatabaseHelper.resetDatabase
     * the next call reaches the newly opened database.
     */
    private fun db() = DatabaseHelper.getWritable(context)

    private fun list(where: String?, args: Array<String>?, orderBy: String? = null, limit: String? = null): MutableList<Contact> =
        db().readList(tag, "contacts", where, args, orderBy, limit) { read(it) }

    /**
     * Numbers come from ContactCache, not from the numbers table, so a contact read before the
     * cache holds its numbers comes back without them.
     */
    private fun read(cursor: Cursor): Contact {
        val contact = Contact()
        contact.id = DatabaseHelper.nullableLong(cursor, "contact_id")
        contact.identifire = DatabaseHelper.string(cursor, "contact_identifier")
        contact.firstName = DatabaseHelper.string(cursor, "contact_first_name")
        contact.lastName = DatabaseHelper.string(cursor, "contact_last_name")
        contact.isDeletedObject = DatabaseHelper.intValue(cursor, "contact_deleted") == 1
        contact.status = DatabaseHelper.intValue(cursor, "contact_status")
        val numberIds = DatabaseHelper.string(cursor, "contact_number_ids") ?: ""
        for (id in numberIds.split(",")) {
            // A NULL or empty column splits into one empty entry, which is skipped. Entries that
            // are not numbers, or are not in ContactCache, are also skipped: for "3,x,7" only 3
            // and 7 are looked up.
            val number = id.toLongOrNull()?.let { ContactCache.getContactNumberById(it) } ?: continue
            contact.addContactNumberObject(number)
            number.addContact(contact)
        }
        return contact
    }

    private fun toContentValues(contact: Contact): ContentValues {
        val cv = ContentValues()
        cv.put("contact_identifier", contact.identifire)
        cv.put("contact_first_name", contact.firstName)
        cv.put("contact_last_name", contact.lastName)
        cv.put("contact_deleted", if (contact.isDeletedObject) 1 else 0)
        cv.put("contact_status", contact.status)
        // Numbers without a row id are left out, so ids 3, null and 7 are stored as "3,7". A
        // number must be saved before its contact to survive the next read.
        cv.put("contact_number_ids", contact.contactNumbers.mapNotNull { it.id }.joinToString(","))
        return cv
    }

    /** Every row, deleted contacts included. */
    fun getContacts(): List<Contact> = list(null, null)

    fun getAllContacts(): List<Contact> = list("contact_deleted = 0", null)

    fun getAllContactsSorted(): List<Contact> = getAllContacts().sorted()

    /** The contacts as ContactCache holds them. */
    fun getContactList(): List<Contact> = ContactCache.getAllContacts()

    /** Contacts that have at least one number. */
    fun getNumberContacts(): List<Contact> = getAllContacts().filter { it.contactNumbers.isNotEmpty() }

    /** Contacts with status 0; setContactStatus gives any other status to hide one. */
    fun getVisibleContacts(): List<Contact> = list("contact_deleted = 0 AND contact_status = 0", null)

    /**
     * The TreeSet orders by Contact's own comparison, and of contacts that compare as equal only
     * the first one added is kept.
     */
    fun getFilteredContacts(filterType: ContactFilterType): TreeSet<Contact> {
        val contacts = getAllContacts()
        return TreeSet(when (filterType) {
            ContactFilterType.ALL -> contacts
            ContactFilterType.ZANGI -> contacts.filter { it.isZangi }
            ContactFilterType.NON_ZANGI -> contacts.filter { !it.isZangi }
        })
    }

    fun searchContacts(query: String?, limit: Int): List<Contact> {
        // A null query gives "%%", which matches every contact with a non-null first or last name.
        // Any % or _ in the query acts as a LIKE wildcard.
        val key = "%" + (query ?: "") + "%"
        return list("contact_deleted = 0 AND (contact_first_name LIKE ? OR contact_last_name LIKE ?)", arrayOf(key, key),
            "contact_first_name, contact_last_name", limit.toString())
    }

    fun getContactsCount(): Int = db().count(tag, "contacts", "contact_deleted = 0", null)

    /** The first contact that lists the number jid. */
    fun getContact(jid: String?): Contact? {
        if (jid == null) return null
        // The jid is matched against e164number, and that number's contact_ids comma list gives
        // the contact. Its first non-empty entry is compared with contact_identifier, not
        // contact_id, so "abc,def" looks up identifier abc; deleted contacts are not filtered out.
        val ids = db().readFirst(tag, "numbers", "e164number = ?", arrayOf(jid)) { DatabaseHelper.string(it, "contact_ids") }
        val identifier = ids?.split(",")?.firstOrNull { it.isNotEmpty() } ?: return null
        return list("contact_identifier = ?", arrayOf(identifier)).firstOrNull()
    }

    /** Inserts a contact without row id, otherwise rewrites its row. */
    fun updateContact(contact: Contact) {
        logErrors(tag) {
            val id = contact.id
            if (id == null) {
                // The new row id is stored on the contact, so the next call takes the update
                // branch.
                contact.id = db().insert("contacts", null, toContentValues(contact))
            } else {
                db().update("contacts", toContentValues(contact), "contact_id = ?", arrayOf(id.toString()))
            }
        }
    }

    fun setContactStatus(contact: Contact?, status: Int) {
        if (contact == null) return
        contact.status = status
        updateContact(contact)
    }

    fun updateContactNumber(number: ContactNumber?) {
        ContactNumberDao.saveNumber(number)
    }

    fun deleteContact(contact: Contact) {
        // Rows are matched by identifier, so every row sharing it is deleted. A null identifier
        // returns from deleteContact without deleting, because logErrors is inline and the return
        // leaves the method.
        logErrors(tag) { db().delete("contacts", "contact_identifier = ?", arrayOf(contact.identifire ?: return)) }
    }

    fun deleteAllContacts() {
        logErrors(tag) { db().delete("contacts", null, null) }
    }

    /** Reloads ContactCache from the tables. */
    fun resetContacts() {
        ContactCache.clear()
        ContactCache.load()
    }
}
