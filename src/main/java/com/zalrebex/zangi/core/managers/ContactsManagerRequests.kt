package com.zalrebex.zangi.core.managers

import android.content.Intent
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.requests.ContactInfoRequest
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.services.impl.ContactsImporter
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.ContactInfoResponse
import com.zalrebex.zangi.core.utils.EventBus

/** The contact sync's requests to the server. */
object ContactsManagerRequests {
    private const val LAST_SYNC_TIME = "contacts_last_sync_time"

    @Volatile
    private var cancelled = false

    @JvmStatic
    fun cancelRequests() {
        cancelled = true
    }

    @JvmStatic
    fun getLastSyncTime(): Long = ZangiEngine.getInstance().preferences().getLong(LAST_SYNC_TIME, 0L)

    @JvmStatic
    fun setLastSyncTime(time: Long) {
        ZangiEngine.getInstance().preferences().putLong(LAST_SYNC_TIME, time, true)
    }

    /**
     * Looks the numbers and e-mails of [contacts] (maps from ContactsImporter.convertContactsToMaps)
     * up on the server, marks those that belong to users, and finishes the server import.
     */
    @JvmStatic
    fun sendImportContactsRequest(contacts: List<HashMap<String, Any>>) {
        cancelled = false
        val numbers = ArrayList<String>()
        val emails = ArrayList<String>()
        for (contact in contacts) {
            val list = contact["numbers"] as? List<*> ?: continue
            for (entry in list) {
                val map = entry as? Map<*, *> ?: continue
                (map["number"] as? String)?.takeIf { it.isNotEmpty() }?.let { numbers.add(it) }
                (map["email"] as? String)?.takeIf { it.isNotEmpty() }?.let { emails.add(it) }
            }
        }
        ContactInfoRequest(numbers, emails).sendRequestAsync { response, _, _ ->
            if (cancelled || response == null) {
                ContactsImporter.resetImportInProgress()
                return@sendRequestAsync
            }
            @Suppress("UNCHECKED_CAST")
            ContactSyncManager.applyServerResponse(ContactInfoResponse(response as? List<HashMap<String, Any?>>))
            ContactCache.clear()
            ContactCache.load()
            ContactsImporter.handleImportArray(HashMap())
            EventBus.EventDispatcher.dispatch(EventBus.EventType.CONTACT_LIST_CHANGED, Intent())
        }
    }

    /** The server keeps no address book of its users, so there is none to read back: false. */
    @JvmStatic
    fun getMyContactsFromServerRequest(): Boolean = false

    /**
     * Id numbers are linked on this device only (the server keeps no address book), so removing
     * them needs nothing from the server.
     */
    @JvmStatic
    fun deleteNumberFromServer(numbers: List<Map<String, String>>, completion: (Boolean) -> Unit) {
        completion(!cancelled)
    }
}
