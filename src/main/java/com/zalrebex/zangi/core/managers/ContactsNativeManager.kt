/*
 * Queries the contacts provider's Data table once and groups its rows by contact id into new
 * Contact objects, in first-seen order. Name rows set the first and last name. Phone rows that
 * convert to a full number add a number entry. E-mail rows add a lowercased e-mail entry. Rows of
 * any other mime type only create the contact. A SecurityException is logged and the method
 * returns whatever was gathered before it.
 */
package com.zalrebex.zangi.core.managers

import android.provider.ContactsContract
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils

/** Reads the phone's address book (the contacts provider) into unsaved Contact objects. */
object ContactsNativeManager {
    private const val TAG = "ContactsNativeManager"

    /** Each provider contact with its phone numbers and e-mails; identifire is the provider id. */
    @JvmStatic
    fun getAllContactsFromCNStore(): List<Contact> {
        // A contact spans several Data rows, one per item, so this map keeps a single Contact per
        // id.
        val byId = LinkedHashMap<String, Contact>()
        // The cursor is read by index, so this order matters: 0 id, 1 mime type, 2 data, 3 given
        // name, 4 family name, 5 display name.
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.Data.DISPLAY_NAME
        )
        try {
            MainApplication.getMainContext().contentResolver.query(
                ContactsContract.Data.CONTENT_URI, projection, null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0) ?: continue
                    val contact = byId.getOrPut(id) {
                        Contact().apply {
                            identifire = id
                            // The display name is a fallback first name, set only when the contact
                            // is created.
                            firstName = c.getString(5)
                        }
                    }
                    val data = c.getString(2)
                    when (c.getString(1)) {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                            // Names change only if at least one part is present. A part that is
                            // missing then becomes null.
                            if (c.getString(3) != null || c.getString(4) != null) {
                                contact.firstName = c.getString(3)
                                contact.lastName = c.getString(4)
                            }
                        }
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            // Here continue moves to the next cursor row, so numbers PhoneUtils
                            // cannot convert are dropped.
                            val full = toFullNumber(data) ?: continue
                            val number = ContactNumber()
                            number.number = data
                            number.fullNumber = full
                            // Every phone gets this label, whatever its provider type. The raw
                            // text stays in number beside the converted fullNumber.
                            number.label = "mobile"
                            contact.addContactNumberObject(number)
                        }
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                            if (data.isNullOrEmpty()) continue
                            val number = ContactNumber()
                            number.email = data.lowercase()
                            number.label = "email"
                            contact.addContactNumberObject(number)
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            Logger.error(TAG, "no access to contacts: " + e.message)
        }
        // Returns a new list holding the map's contacts in insertion order.
        return ArrayList(byId.values)
    }

    /** The number in international form without "+" (see PhoneUtils.toE164WithoutPlus). */
    @JvmStatic
    fun toFullNumber(number: String?): String? =
        PhoneUtils.toE164WithoutPlus(number, PhoneUtils.getDefaultZipCode(), false)
}
