/*
 * Keeps contact number records in the SQLite "numbers" table in step with ContactCache. Lookups
 * read only the cache. saveNumber finds an existing row through the cache's id, then updates it or
 * inserts a new one, re-adds the number to the cache and saves each linked contact.
 * getOrCreateNumber is synchronized on the object, so two calls to it cannot both create the same
 * number. Flag setters change the cached object and the matching rows directly, and a row is
 * deleted only once the number has no contacts and no conversations.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NumberConstants
import com.zalrebex.zangi.core.utils.contacts.ContactFactory

object ContactNumberFactory {
    /**
     * Projection for getAllNumbers; each name here is read back by getColumnIndex in its loop.
     */
    private val NUMBER_COLUMNS: Array<String> = arrayOf(
        "number_field_id",
        "display_number",
        "display_email",
        "e164number",
        "label",
        "is_zangi",
        "is_favorite",
        "is_syncProfile",
        "table_number_id_number",
        "table_number_engine_version",
        "contact_ids")

    /**
     * Returns the cached number that matches the phone or email; otherwise it creates, saves and
     * caches a new non-internal number.
     */
    fun getOrCreateNumber(phoneNumber: String?, email: String?): ContactNumber = synchronized(this) {
        val contactNumber = ContactNumberFactory.findNumber(phoneNumber, email)
        if (contactNumber != null) {
            contactNumber
        } else {
            val numberStr = if (email != null && email != "" && phoneNumber != null && phoneNumber!!.contains("gid")) null else phoneNumber
            ContactNumberFactory.createNumber(numberStr, email, NumberConstants.notInternalNumber)
        }
    }

    /**
     * Fixes up the found or new number in three independent steps: the internal flag, a missing
     * email, and a missing fullNumber. Each step that changes something calls saveNumber on its
     * own, so one call can write up to three times.
     */
    fun getOrCreateInternalNumber(phoneNumber: String?, email: String?): ContactNumber {
        val contactNumber = getOrCreateNumber(phoneNumber, email)
        // The flag is saved as soon as it changes.
        if (contactNumber.isZangi != NumberConstants.internalNumber.zangiValue) {
            contactNumber.isZangi = NumberConstants.internalNumber.zangiValue
            saveNumber(contactNumber)
        }

        if (email != null && email != "" && contactNumber.email == null) {
            contactNumber.email = email
            saveNumber(contactNumber)
        }

        // fullNumber is only back-filled when an email was passed. The phone is stored as given,
        // without the "+" stripping that createNumber applies.
        if (email != null && email != "" && (contactNumber.fullNumber == null || contactNumber.fullNumber == "")) {
            if (phoneNumber != null) {
                contactNumber.fullNumber = phoneNumber
                saveNumber(contactNumber)
            }
        }

        return contactNumber
    }

    /**
     * Consults only ContactCache and never queries the database.
     */
    fun findNumber(phoneNumber: String?, email: String? = null): ContactNumber? = ContactCache.getContactNumber(phoneNumber, email)

    private fun createNumber(numberStr: String?, email: String?, isInternal: NumberConstants): ContactNumber {
        val contactNumber = ContactNumber()
        contactNumber.fullNumber = stripPlusPrefix(numberStr)
        contactNumber.isZangi = isInternal.zangiValue
        contactNumber.isFavorite = false
        contactNumber.label = "mobile"
        if (contactNumber.fullNumber != null) {
            // The display number is the stripped form with one "+" put back. For example, "+37455"
            // gives fullNumber "37455" and number "+37455".
            contactNumber.number = "+" + contactNumber.fullNumber
        }
        contactNumber.email = email
        saveNumber(contactNumber)
        return contactNumber
    }

    /**
     * Only strings that start with "+" are changed, and then every "+" is removed, not just the
     * first. For example, "+1+2" becomes "12".
     */
    private fun stripPlusPrefix(numberStr: String?): String? = if (numberStr != null && numberStr.startsWith("+")) numberStr.replace("+", "") else numberStr

    fun saveNumber(contactNumber: ContactNumber?) {
        // Records with neither a non-empty fullNumber nor a non-empty email are neither written
        // nor cached.
        if (contactNumber == null || (contactNumber.fullNumber == null || contactNumber.fullNumber == "") && (contactNumber.email == null || contactNumber.email == "")) {
            return
        }
        val writableDatabase = DatabaseHelper.writableDatabase(MainApplication.context)
        val contentValues = toContentValues(contactNumber)
        // The existing row is found through the cache by fullNumber and email, not by the id
        // already held on contactNumber.
        val fromCache = ContactCache.getContactNumber(contactNumber.fullNumber, contactNumber.email)
        var id: Long? = null
        try {
            id = fromCache?.id
            if (id != null) {
                contactNumber.id = id
                contentValues.put("number_field_id", contactNumber.id)
                // If the cached id no longer matches a row, the update touches zero rows. The
                // number is then inserted and takes the new row id.
                if (writableDatabase.update("numbers", contentValues, "(number_field_id = ?)", arrayOf<String>("" + contactNumber.id)) == 0) {
                    contactNumber.id = writableDatabase.insert("numbers", null, contentValues)
                }
            } else {
                // SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id.
                contactNumber.id = writableDatabase.insert("numbers", null, contentValues)
            }
        } catch (e: Exception) {
            Logger.error(ContactNumberDaoTag.getTag(), e.message, e)
        }

        ContactCache.addContactNumber(contactNumber)

        val fetchContacts = contactNumber.contacts
        // Each linked contact is saved only after the number's id has been set above.
        for (contact in fetchContacts) {
            ContactFactory.saveContact(contact)
        }
    }

    /**
     * Builds fresh objects for every row straight from the table, without using the cache. If the
     * database is unavailable, or an error occurs, it returns the rows read up to that point,
     * which may be none.
     */
    fun getAllNumbers(): List<ContactNumber> {
        var result = ArrayList<ContactNumber>()
        val tag = ContactNumberDaoTag.getTag()
        var cursor: Cursor? = null

        try {
            val readableDatabase = DatabaseHelper.readableDatabase(MainApplication.context)
            if (readableDatabase != null) {
                cursor = readableDatabase.query("numbers", ContactNumberFactory.NUMBER_COLUMNS, null, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val contactNumber = ContactNumber()
                        contactNumber.id = cursor.getLong(cursor.getColumnIndex("number_field_id"))
                        contactNumber.number = cursor.getString(cursor.getColumnIndex("display_number"))
                        contactNumber.email = cursor.getString(cursor.getColumnIndex("display_email"))
                        contactNumber.fullNumber = cursor.getString(cursor.getColumnIndex("e164number"))
                        contactNumber.label = cursor.getString(cursor.getColumnIndex("label"))
                        // contact_ids holds the contacts as a serialized string. This is the
                        // reverse of convertContactsToExtIdsString in toContentValues.
                        contactNumber.contacts = ContactNumber.convertExtIdsStringToContactArray(cursor.getString(cursor.getColumnIndex("contact_ids")))
                        contactNumber.isZangi = cursor.getInt(cursor.getColumnIndex("is_zangi"))
                        // Flags are stored as integers: only 1 reads as true, and any other value
                        // reads as false.
                        contactNumber.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1
                        contactNumber.isSyncProfile = cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1
                        contactNumber.isIdNumber = cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1
                        // A null engine version column becomes "" in memory.
                        contactNumber.engineVersion = cursor.getString(cursor.getColumnIndex("table_number_engine_version")) ?: ""
                        result.add(contactNumber)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }

        return result
    }

    /**
     * number_field_id is left out here. saveNumber adds it only on the update path.
     */
    private fun toContentValues(contactNumber: ContactNumber): ContentValues {
        val values = ContentValues()
        values.put("display_number", contactNumber.number)
        values.put("display_email", contactNumber.email)
        // The e164Number property is written to the e164number column, and getAllNumbers reads
        // that column back into fullNumber.
        values.put("e164number", contactNumber.e164Number)
        values.put("label", contactNumber.label)
        values.put("contact_ids", ContactNumber.convertContactsToExtIdsString(contactNumber.contacts))
        values.put("is_zangi", contactNumber.isZangi)
        // ContentValues booleans are stored by SQLite as 1 or 0, which matches the == 1 checks in
        // getAllNumbers.
        values.put("is_favorite", contactNumber.isFavorite)
        values.put("is_syncProfile", contactNumber.isSyncProfile)
        values.put("table_number_id_number", contactNumber.isIdNumber)
        values.put("table_number_engine_version", contactNumber.engineVersion)
        return values
    }

    /**
     * Sets the flag on the cached object if there is one. The table update runs either way and
     * marks every row whose email, display number or e164 number matches.
     */
    fun markSyncProfile(phoneNumber: String?, email: String?) {
        val num = ContactCache.getContactNumber(phoneNumber, email)
        num?.isSyncProfile = true
        val writableDatabase = DatabaseHelper.writableDatabase(MainApplication.context)
        if (writableDatabase != null) {
            val values = ContentValues()
            values.put("is_syncProfile", 1)
            writableDatabase.update("numbers", values, "(display_email = ? OR display_number = ? OR e164number = ?)", arrayOf(email, phoneNumber, phoneNumber))
        }
    }

    /**
     * Clears the sync-profile flag on every row and in the cache. The query only checks that the
     * table has at least one row, so an empty table leaves the cache untouched. Exceptions are
     * swallowed.
     */
    fun resetSyncProfiles() {
        var cursor: Cursor? = null
        val writableDatabase = DatabaseHelper.writableDatabase(MainApplication.context)
        if (writableDatabase != null) {
            try {
                cursor = writableDatabase.query("numbers", null, null, null, null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val values = ContentValues()
                        values.put("is_syncProfile", 0)
                        writableDatabase.update("numbers", values, null, null)
                        ContactCache.clearSyncProfiles()
                    }
                }
            } catch (e: Exception) {
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Returns early while any conversation or contact still refers to the number. Only the table
     * row is deleted here, and the cache is not changed.
     */
    fun deleteIfUnused(contactNumber: ContactNumber) {
        if (contactNumber.conversations.size > 0) {
            return
        }
        if (contactNumber.contacts.size > 0) {
            return
        }
        val writableDatabase = DatabaseHelper.writableDatabase(MainApplication.context)
        writableDatabase.delete("numbers", "number_field_id = ${contactNumber.id}", null)
    }

    /**
     * Removes every row in one statement. The cache is not touched, and errors are only logged.
     */
    fun deleteAllNumbers() {
        try {
            DatabaseHelper.writableDatabase(MainApplication.context).delete("numbers", null, null)
        } catch (e: Exception) {
            Logger.error(ContactNumberDaoTag.getTag(), e.message)
        }
    }

    /**
     * Removes the link in both directions. Unless the contact is marked deleted, the contact is
     * updated through the contact manager and the number is saved.
     */
    fun unlinkContact(contactNumber: ContactNumber, contact: Contact?) {
        if (contact != null) {
            contact.removeContactNumberObject(contactNumber)
            contactNumber.removeContactObject(contact)
            if (!contact.isDeletedObject) {
                ZangiEngine.getInstance().contactManager.updateContact(contact)
                saveNumber(contactNumber)
            }
        }

        // If the number is left with no contacts and no conversations, its row is removed.
        // Otherwise it is saved again, so a still-linked number with a live contact is saved
        // twice.
        if (contactNumber.contacts.size == 0 && contactNumber.conversations.size == 0) {
            deleteIfUnused(contactNumber)
        } else {
            saveNumber(contactNumber)
        }
    }

    /**
     * The cached copy gets "" for a null version, while the table column receives the null itself.
     */
    fun setEngineVersion(engineVersion: String?, number: String, email: String?) {
        val num = ContactCache.getContactNumber(number, email)
        num?.engineVersion = engineVersion ?: ""

        val writableDatabase = DatabaseHelper.writableDatabase(MainApplication.context)
        if (writableDatabase != null) {
            val values = ContentValues()
            values.put("table_number_engine_version", engineVersion)
            // With a non-empty email, rows that match by email are also updated. Otherwise only
            // the two number columns are compared.
            if (email != null && email != "") {
                writableDatabase.update("numbers", values, "(display_email = ? OR display_number = ? OR e164number = ?)", arrayOf(email, number, number))
            } else {
                writableDatabase.update("numbers", values, "(display_number = ? OR e164number = ?)", arrayOf(number, number))
            }
        }
    }
}
