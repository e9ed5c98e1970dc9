/*
 * Keeps, in one process-wide object, what the contact info screen should show: a contact, its
 * identifier, a recent group, a conversation, extra info and three flags. The opening screen sets
 * each value, and plain getters read it back later. Values persist until overwritten, so a screen
 * that sets only some of them sees the rest as left by earlier callers. The object also finds
 * contacts by number or e-mail and loads address-book photos.
 */
package com.zalrebex.project.managers

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.storage.ContactCache

/**
 * What the contact info screen is opened for (contact, its identifier, recent group or
 * conversation), set by the screens that open it; and small contact look-ups.
 */
object ContactsManagerHelper {
    private var zangiCurrentContact: Contact? = null
    private var zangiCurrentContactId: String? = null
    private var zangiRecentGroup: Any? = null
    private var currentConversation: Conversation? = null
    private var contactInfo: Any? = null
    private var recentInfo = false
    private var editMode = false
    /**
     * Starts true; only its setter changes it.
     */
    private var downloadBlockedContacts = true

    fun setZangiCurrentContact(contact: Contact?) {
        zangiCurrentContact = contact
    }

    fun getZangiCurrentContact(): Contact? = zangiCurrentContact

    fun setZangiCurrentContactId(identifier: String?) {
        zangiCurrentContactId = identifier
    }

    fun getZangiCurrentContactId(): String? = zangiCurrentContactId

    fun setZangiRecentGroup(group: Any?) {
        zangiRecentGroup = group
    }

    fun getZangiRecentGroup(): Any? = zangiRecentGroup

    fun setCurrentConversation(conversation: Conversation?) {
        currentConversation = conversation
    }

    fun getCurrentConversation(): Conversation? = currentConversation

    fun setContactInfo(info: Any?) {
        contactInfo = info
    }

    fun getContactInfo(): Any? = contactInfo

    fun setRecentInfo(value: Boolean) {
        recentInfo = value
    }

    fun getRecentInfo(): Boolean = recentInfo

    fun setEditMode(value: Boolean) {
        editMode = value
    }

    fun getEditMode(): Boolean = editMode

    fun getDownloadBlockedContacts(): Boolean = downloadBlockedContacts

    fun setDownloadBlockedContacts(value: Boolean) {
        downloadBlockedContacts = value
    }

    /** The contact owning a number ("+" and spaces allowed) or an e-mail. */
    fun getContactByKey(key: String?): Contact? {
        // A null or empty key returns null without any lookup.
        if (key.isNullOrEmpty()) return null
        // Any key containing "@" is treated as an e-mail and lowercased before the lookup.
        if (key.contains("@")) return ContactSyncManager.findContactByEmail(key.lowercase())
        // Otherwise only digits are kept, so "+1 555 123" becomes "1555123". If no contact has
        // that number, the unchanged key is tried as an identifier in the contact cache.
        return ContactSyncManager.findContactByNumber(key.filter { it.isDigit() })
            ?: ContactCache.getContactByIdentifier(key)
    }

    fun getFullNumbersFromContactNumbers(numbers: List<ContactNumber>?): List<String> =
        ContactSyncManager.getFullNumbers(numbers)

    fun getEmailsFromContactNumbers(numbers: List<ContactNumber>?): List<String> =
        ContactSyncManager.getEmails(numbers)

    /** The address-book photo of a contact (identifier = provider id), scaled to [size] pixels. */
    fun getPhotoBitmap(identifier: String?, size: Int): Bitmap? {
        // The provider id must parse as a long; any other identifier returns null.
        val id = identifier?.toLongOrNull() ?: return null
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
        return try {
            // use closes the stream. A contact with no photo gives a null stream and so a null
            // result, as does an image that cannot be decoded.
            ContactsContract.Contacts.openContactPhotoInputStream(MainApplication.getMainContext().contentResolver, uri)?.use {
                val bitmap = BitmapFactory.decodeStream(it) ?: return null
                // A size of 0 or less keeps the decoded size; anything larger scales to a
                // size-by-size square, ignoring the aspect ratio.
                if (size > 0) Bitmap.createScaledBitmap(bitmap, size, size, true) else bitmap
            }
        } catch (e: SecurityException) {
            null
        }
    }
}
