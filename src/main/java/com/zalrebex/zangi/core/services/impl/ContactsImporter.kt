/*
 * Imports device contacts into the local database and then exchanges them with the server, using
 * persisted flags in the engine key store plus in-memory guards. importLocalContacts reads the
 * native store and writes each contact and its numbers through the DB helper, then sets the
 * sync-done key and loads ContactCache. importContactsToServer either uploads local contacts as
 * maps (when mediaAutoSave is on) or requests the server's list. The results come back through
 * handleImportArray or handleServerResponse, which link or update contacts, start the changes
 * manager or run a sync, and clear serverImportInProgress.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.ContactsManagerChanges
import com.zalrebex.zangi.core.managers.ContactsManagerDB
import com.zalrebex.zangi.core.managers.ContactsManagerRequests
import com.zalrebex.zangi.core.managers.ContactsManagerSync
import com.zalrebex.zangi.core.managers.ContactsNativeManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger

object ContactsImporter {

    /**
     * Held only by importContactsToServer for its check-and-set of serverImportInProgress;
     * importLocalContacts locks on the object itself instead.
     */
    private val importLock = Any()
    /**
     * True while importLocalContacts is writing contacts; isImporting reports it, and
     * importLocalContacts checks it both before and inside its lock.
     */
    private var importFlagsUnused = false
    /**
     * Set when a server import starts and cleared when no request is sent, by the response
     * handlers, or by resetImportInProgress.
     */
    private var serverImportInProgress = false

    /**
     * Defaults to false when the key was never written, and copies the value read into
     * contactsImportedFlag.
     */
    fun isContactsImported() = ZangiEngine.getInstance().key.getBoolean(AppConstants.syncDoneKey, false).also { contactsImportedFlag = it }
    fun setContactsImported(value: Boolean) {
        ZangiEngine.getInstance().key.putBoolean(AppConstants.syncDoneKey, value, true)
        contactsImportedFlag = value
    }

    fun isServerContactsImported() = ZangiEngine.getInstance().key.getBoolean(AppConstants.wasImportedKey, false).also { serverContactsImportedFlag = it }
    fun setServerContactsImported(value: Boolean) {
        ZangiEngine.getInstance().key.putBoolean(AppConstants.wasImportedKey, value, true)
        serverContactsImportedFlag = value
    }
    /**
     * In-memory copies of the last persisted value read or written; nothing in this object reads
     * them back.
     */
    private var contactsImportedFlag: Boolean = false
    private var serverContactsImportedFlag: Boolean = false

    fun isImporting() = importFlagsUnused

    /**
     * Returns false when stopped, already imported or already running, and true otherwise,
     * including when the re-check inside the lock finds another thread already finished.
     */
    fun importLocalContacts(): Boolean {
        if (!ContactSyncManager.isContinue()) return false
        if (isContactsImported()) return false
        if (importFlagsUnused) return false
        // The fast checks above skip the lock in the common case; this re-check keeps two threads
        // from importing at once.
        synchronized(this) {
            if (!importFlagsUnused && !isContactsImported()) {
                Logger.i(ImportContactsLog.getTag(), "Import contacts start")
                importFlagsUnused = true

                val cnContacts = ContactsNativeManager.getAllContactsFromCNStore()
                cnContacts.forEach { cnContact ->
                    if (!ContactSyncManager.isContinue()) {
                        // forEach is inline, so this return leaves importLocalContacts itself and
                        // releases the lock; contacts already written stay in the database.
                        importFlagsUnused = false
                        return false
                    }
                    val contact = ContactsManagerDB.addContactToDB(cnContact, null)
                    // Contacts start with synced false when mediaAutoSave is on, and true
                    // otherwise.
                    contact.synced = !AppConstants.mediaAutoSave
                    for (item in cnContact.contactNumbers) {
                        // A stop request ends the import without marking contacts imported, so it
                        // runs again later.
                        if (!ContactSyncManager.isContinue()) {
                            importFlagsUnused = false
                            return false
                        }
                        val contactNumber = ContactsManagerDB.createContactNumber(item, contact)
                        // The number and contact are linked both ways before the number is saved;
                        // the contact is updated once after all its numbers.
                        contact.addContactNumberObject(contactNumber)
                        contactNumber.addContact(contact)
                        ZangiEngine.getInstance().dbHeplerService.saveContactNumber(contactNumber)
                    }
                    ZangiEngine.getInstance().dbHeplerService.updateContact(contact)
                }
                // The persisted flag is set only after every contact is written, and the cache is
                // loaded last so it sees the finished data.
                importFlagsUnused = false
                setContactsImported(true)
                ContactCache.load()
            }
        }
        return true
    }

    fun importContactsToServer() {
        synchronized(importLock) {
            if (serverImportInProgress) {
                Logger.i(ImportContactsLog.getTag(), "Import to server allready in progress")
                return
            }
            Logger.i(ImportContactsLog.getTag(), "Import contacts to server start")
            serverImportInProgress = true
            // With mediaAutoSave on, local contacts are uploaded; otherwise the flag takes the
            // request's Boolean result.
            if (AppConstants.mediaAutoSave) {
                val localContacts = ZangiEngine.getInstance().dbHeplerService.getAllContacts() ?: emptyList()
                // With no local contacts there is nothing to upload, so the changes manager and a
                // sync are started if not already running.
                if (localContacts.size == 0) {
                    serverImportInProgress = false
                    if (!ContactsManagerChanges.isStartContactChangesManager()) {
                        ContactsManagerChanges.start()
                        ContactSyncManager.checkAndSync()
                    }
                    return
                }
                val contactsForServer = convertContactsToMaps(localContacts)
                if (RegistrationService.isInBackground || contactsForServer == null) {
                    serverImportInProgress = false
                    return
                }
                // The flag stays set after the request; the response handlers or
                // resetImportInProgress clear it.
                ContactsManagerRequests.sendImportContactsRequest(contactsForServer)
            } else {
                serverImportInProgress = ContactsManagerRequests.getMyContactsFromServerRequest()
            }
        }
    }

    fun resetImportInProgress() {
        serverImportInProgress = false
    }

    /**
     * Example: a contact "Ann" with no last name and one number without a label becomes firstName
     * "Ann", lastName "", extId, modifiedDate, and numbers [{label "mobile", number, email ""}];
     * missing text becomes "" and a missing date 0.
     */
    fun convertContactsToMaps(array: List<Contact>): ArrayList<HashMap<String, Any>>? {
        val result = ArrayList<HashMap<String, Any>>()
        for (contact in array) {

            val contactNumberArray = ArrayList<HashMap<String, Any>>()
            for (contactNumber in contact.contactNumbers) {
                // An entry that is not a ContactNumber still yields a map, with label "mobile" and
                // empty number and email.
                val number = contactNumber as? ContactNumber
                val contactNumberMap = HashMap<String, Any>()
                contactNumberMap["label"] = number?.label ?: "mobile"
                contactNumberMap["number"] = number?.fullNumber ?: ""
                contactNumberMap["email"] = number?.email ?: ""

                contactNumberArray.add(contactNumberMap)
            }
            // A contact with no numbers gets a single entry with empty label and number and no
            // email key.
            if (contactNumberArray.isEmpty()) {
                contactNumberArray.add(
                        HashMap<String, Any>().apply {
                            this["label"] = ""
                            this["number"] = ""
                        }
                )
            }
            val contactMap = HashMap<String, Any>()
            contactMap["firstName"] = contact.firstName ?: ""
            contactMap["lastName"] = contact.lastName ?: ""
            contactMap["extId"] = contact.identifire ?: ""
            contactMap["modifiedDate"] = contact.modificationDate ?: 0
            contactMap["numbers"] = contactNumberArray

            result.add(contactMap)
        }
        return result
    }

    /**
     * A null array only logs and clears the in-progress flag; otherwise the server-imported flag
     * is set, existing contacts are linked by hash before new server contacts are added, and then
     * a sync runs or the changes manager starts.
     */
    fun handleImportArray(array: HashMap<String, HashMap<String, Any?>>?) {
        if (array == null) {
            Logger.e(ImportContactsLog.getTag(), "Import Array is NULLLL -----------------------------------------------------------------------------")
            serverImportInProgress = false
            return
        }
        if (AppConstants.isTestingMode) {
            for ((name, parameters) in array) {
                Logger.i(ImportContactsLog.getTag(), name + " = " + parameters + " \n")
            }
        }
        setServerContactsImported(true)
        ContactSyncManager.linkServerContactsByHash(array)
        ContactSyncManager.addNewServerContacts(array)
        if (ContactsManagerChanges.isStartContactChangesManager()) {
            ContactsManagerSync.syncContact()
        } else {
            ContactsManagerChanges.start()
        }
        serverImportInProgress = false
    }

    /**
     * Contacts are updated only when the sync manager is started and server contacts were not yet
     * imported; whatever the response, even null, it ends by syncing or starting the changes
     * manager and clearing the in-progress flag.
     */
    fun handleServerResponse(response: HashMap<String, Any>?) {
        if (response != null) {
            val array = response["contacts"] as? List<Any>
            if (array != null) {
                if (ContactSyncManager.isStarted() && !isServerContactsImported()) {
                    Logger.i(ImportContactsLog.getTag(), "start  updateContactsWithArrayStatus -----------------------------------------------------------")
                    @Suppress("UNCHECKED_CAST")
                    ContactSyncManager.updateContactsFromServer(array as List<HashMap<String, Any?>>)
                    setServerContactsImported(true)
                } else {
                    Logger.e(ImportContactsLog.getTag(), "faild to import contact from server, or stoped or is imported to server")
                }
                // A syncTyme that is missing or not a Long keeps the previous last-sync time.
                ContactsManagerRequests.setLastSyncTime(response["syncTyme"] as? Long ?: ContactsManagerRequests.getLastSyncTime())
            } else {
                Logger.e(ImportContactsLog.getTag(), "faild to import contact from server, contact field empty")
            }
        }
        if (ContactsManagerChanges.isStartContactChangesManager()) {
            ContactsManagerSync.syncContact()
        } else {
            ContactsManagerChanges.start()
        }
        serverImportInProgress = false
    }
}
