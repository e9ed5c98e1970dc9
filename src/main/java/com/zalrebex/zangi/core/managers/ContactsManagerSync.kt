package com.zalrebex.zangi.core.managers

import android.content.Intent
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.requests.ContactInfoRequest
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.ContactInfoResponse
import com.zalrebex.zangi.core.utils.EventBus

/** Keeps the stored contacts in step with the address book and the server. */
object ContactsManagerSync {

    /**
     * Stores address-book contacts and numbers not stored yet, then asks the server which stored
     * numbers belong to users and marks them. One sync runs at a time, so two that start
     * together (Home coming back and its contacts tab resuming) store a new contact once.
     */
    @JvmStatic
    @Synchronized
    fun syncContact() {
        val storage = ZangiEngine.getInstance().messageStorage()
        for (native in ContactsNativeManager.getAllContactsFromCNStore()) {
            val contact = ContactsManagerDB.addContactToDB(native, null)
            for (item in ArrayList(native.contactNumbers)) {
                val number = ContactsManagerDB.createContactNumber(item, contact)
                contact.addContactNumberObject(number)
                ZangiEngine.getInstance().messageStorage().saveContactNumber(number)
            }
            storage.updateContact(contact)
        }
        val all = storage.getAllContacts() ?: emptyList()
        val numbers = all.flatMap { ContactSyncManager.getFullNumbers(it.contactNumbers) }
        val emails = all.flatMap { ContactSyncManager.getEmails(it.contactNumbers) }
        ContactCache.clear()
        ContactCache.load()
        if (numbers.isEmpty() && emails.isEmpty()) return
        ContactInfoRequest(numbers, emails).sendRequestAsync { response, _, _ ->
            if (response == null) return@sendRequestAsync
            @Suppress("UNCHECKED_CAST")
            ContactSyncManager.applyServerResponse(ContactInfoResponse(response as? List<HashMap<String, Any?>>))
            ContactCache.clear()
            ContactCache.load()
            EventBus.EventDispatcher.dispatch(EventBus.EventType.CONTACT_LIST_CHANGED, Intent())
        }
    }

    /** The contact's full numbers, sorted and joined; "" when it has none. */
    @JvmStatic
    fun getInternalContactHash(contact: Contact): String =
        ContactSyncManager.getFullNumbers(contact.contactNumbers).sorted().joinToString(",")

    /**
     * Asks the server whether [numbers] belong to users; calls back with one map per number
     * (number, fullNumber, status "REGISTERED" or "NOT_REGISTERED"), or (null, error).
     */
    @JvmStatic
    fun sendInternalNumberInformationToServer(
        contact: Contact,
        numbers: List<String>,
        replacedNumber: String?,
        callback: (Any?, Any?) -> Unit
    ) {
        ContactInfoRequest(numbers, emptyList()).sendRequestAsync { response, error, _ ->
            val list = response as? List<*>
            if (list == null) {
                callback(null, error)
                return@sendRequestAsync
            }
            val result = list.mapNotNull { it as? Map<*, *> }.map {
                hashMapOf<String, Any?>(
                    "number" to it["fullNumber"],
                    "fullNumber" to it["fullNumber"],
                    "status" to if (it["isZangi"] == true) "REGISTERED" else "NOT_REGISTERED"
                )
            }
            callback(result, null)
        }
    }
}
