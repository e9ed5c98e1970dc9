/*
 * Manages contact synchronization as a singleton. Work is gated on the "continue" preference and
 * the contact permission. Local contacts are imported first, then pushed to the server, and server
 * results are later applied back to the stored contacts and numbers. State is shared through the
 * `started` flag and the hash-to-contact map: `start` sets the flag and then calls `checkAndSync`,
 * which uses the importer's flags to choose the next phase. The server-driven updates write
 * through message storage and then dispatch one list-change event. The id-number add and delete
 * calls validate their input, call the server and report the outcome through a boolean callback.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import android.content.Intent
import android.util.Pair
import android.widget.Toast
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.managers.ContactAvatarManager
import com.zalrebex.zangi.core.managers.ContactsManagerChanges
import com.zalrebex.zangi.core.managers.ContactsManagerDB
import com.zalrebex.zangi.core.managers.ContactsManagerRequests
import com.zalrebex.zangi.core.managers.ContactsManagerSync
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.storage.ContactCache
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ContactInfoResponse
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.upcosystems.upco.R

object ContactSyncManager {

    /**
     * Both `linkServerContactsByHash` and `updateContactsFromServer` run under this monitor, so
     * the two cannot interleave, and `contactsByHash` is only written while it is held.
     */
    private val lock = Any()

    /**
     * Set by `start`, cleared by `stop`, and also cleared inside `start` when the permission is
     * denied. `updateContactsFromServer` stops applying items as soon as it reads false.
     */
    private var started: Boolean = false

    /**
     * Prefixes tested by `hasCountryPrefix`, both bare and with a leading plus.
     */
    private val countryPrefixes = arrayOf("87", "10")
    /**
     * Filled by `linkServerContactsByHash` and keyed by each contact's internal hash with dashes
     * removed. Nothing in this object clears it, so entries from earlier calls stay and can still
     * match later server hash keys.
     */
    private val contactsByHash = HashMap<String, Contact>()

    /**
     * The preference defaults to false, so until it is written `start` and `checkAndSync` do
     * nothing.
     */
    fun isContinue(): Boolean = ZangiEngine.getInstance().preferences().getBoolean("continue", false)

    /**
     * Cached permission state. `refreshContactPermission` compares it with the live check.
     */
    fun hasContactPermission(): Boolean =
        ZangiEngine.getInstance().preferences().getBoolean("is_contact_permission", false)

    /**
     * Runs on a background thread from `checkAndSync`. Nothing happens unless the local import
     * reports success. The finish event is posted even if the manager was stopped in the meantime,
     * but the contacts are marked imported and the server upload starts only while `started` is
     * still true.
     */
    fun importContacts() {
        if (ContactsImporter.importLocalContacts()) {
            onContactImportFinished()
            if (started) {
                ContactsImporter.setContactsImported(true)
                ContactsImporter.importContactsToServer()
            } else {
                Logger.error(ContactsLogTag.get(), "Import contacts stop with faild contacts never load from native contacts")
            }
        }
    }

    /**
     * Persists the live permission result only when it differs from the cached one. If contacts
     * were already imported, that change also triggers change processing. The live value is
     * returned either way.
     */
    fun refreshContactPermission(): Boolean {
        val enabled = PermissionUtils.checkPermission(MainApplication.getMainContext(), 1006, true, null)
        if (enabled != hasContactPermission()) {
            setContactPermission(enabled)
            if (ContactsImporter.isContactsImported()) {
                ContactsManagerChanges.onContactChanged()
            }
        }
        return enabled
    }

    fun isStarted(): Boolean = started

    /**
     * Picks one step per call. If not started, `start` is called, and it re-enters here once
     * `started` is true, so that recursion ends. With the permission present and contacts
     * imported, a background task chooses between the server import, starting the change manager
     * and an incremental sync. For example, if the local import is done but the server import is
     * not, only `importContactsToServer` runs.
     */
    fun checkAndSync() {
        if (!isContinue()) return
        if (!started) {
            start()
            return
        }
        val hasPermission = refreshContactPermission()
        // Losing the permission resets and stops the manager only when `mediaAutoSave` is true.
        // When it is false, a missing permission is ignored and sync continues.
        if (!hasPermission && AppConstants.mediaAutoSave) {
            Logger.info(ContactsLogTag.get(), "Not have access ---------------")
            resetContacts()
            stop()
            notifyContactChanged()
            return
        }
        if (ContactsImporter.isContactsImported()) {
            ThreadUtils.runInBackground {
                if (!ContactsImporter.isServerContactsImported()) {
                    ContactsImporter.importContactsToServer()
                } else {
                    if (ContactsManagerChanges.isStartContactChangesManager()) {
                        ContactsManagerSync.syncContact()
                    } else {
                        ContactsManagerChanges.start()
                    }
                }
                // Posted after whichever of the three branches ran.
                notifyContactChanged()
            }
        } else {
            ThreadUtils.runInBackground { importContacts() }
        }
    }

    /**
     * Clearing both importer flags makes the next `checkAndSync` redo the full local import. The
     * storage cache is cleared before `ContactCache` reloads, so the reload reads fresh data.
     */
    fun resetContacts() {
        ContactsImporter.setContactsImported(false)
        ContactsImporter.setServerContactsImported(false)
        ZangiEngine.getInstance().messageStorage().clearCache()
        ContactCache.load()
        BitmapCache.clear()
        postEvent(EventBus.EventType.CONTACT_CHANGED, null)
    }

    /**
     * Runs only when not already started and the "continue" preference is set. `started` is set
     * before the permission check so that a denial can clear it again. Exactly one of the
     * access-denied or access-allowed events is dispatched before any sync begins.
     */
    fun start() {
        if (!started && isContinue()) {
            Logger.info(ContactsLogTag.get(), "Contacts manager start ---------------")
            started = true

            val permissionEnabled = PermissionUtils.checkPermission(MainApplication.getMainContext(), 1006, true, null)
            if (!permissionEnabled && AppConstants.mediaAutoSave) {
                started = false
                EventBus.EventDispatcher.dispatch(
                    EventBus.EventType.CONTACT_ACCESS_DENIED,
                    null
                )
            } else {
                started = true
                EventBus.EventDispatcher.dispatch(
                    EventBus.EventType.CONTACT_ACCESS_ALLOW,
                    null
                )
            }

            if (started) {
                checkAndSync()
            }
        }
    }

    /**
     * Calling it repeatedly is harmless: outstanding requests are cancelled only on the transition
     * from started to stopped.
     */
    fun stop() {
        if (started) {
            started = false
            ContactsManagerRequests.cancelRequests()
            Logger.info(ContactsLogTag.get(), "Contacts manager stop ---------------")
        }
    }

    // Matches server contacts to local contacts by their internal hash and links the server numbers to them.
    fun linkServerContactsByHash(serverContacts: HashMap<String, HashMap<String, Any?>>) {
        // First builds the lookup from stored contacts. Contacts with an empty hash are skipped,
        // and a later contact with the same hash overwrites an earlier one.
        synchronized(lock) {
            for (contact in ZangiEngine.getInstance().messageStorage().getAllContacts() ?: emptyList()) {
                var hash = ContactsManagerSync.getInternalContactHash(contact)
                if (hash.contains("-")) {
                    hash = hash.replace("-", "")
                }
                if (AppConstants.debugLogging) {
                    Logger.info(ContactsLogTag.get(), contact.firstName + " hashValue = " + hash)
                }
                if (hash != "") {
                    contactsByHash[hash] = contact
                }
            }
            var needUpdate = false
            // Keys are full numbers. An empty key is logged and skipped. Entries flagged
            // `internal` true are skipped, and a missing or non-Boolean flag counts as false. The
            // server hash loses its dashes too, so "ab-cd" matches the stored "abcd".
            for ((key, value) in serverContacts) {
                if (key == "") {
                    Logger.info(ContactsLogTag.get(), "ct -> $value")
                    continue
                }
                val internal = value["internal"] as? Boolean
                if (internal ?: false) continue
                var hashKey = value["hashKey"] as? String
                if (hashKey != null && hashKey.contains("-")) {
                    hashKey = hashKey.replace("-", "")
                }
                if (hashKey != null) {
                    val contact = contactsByHash[hashKey]
                    val identifire = contact?.identifire
                    if (contact != null && identifire != null) {
                        // Defaults to true when the contact has no number equal to the key;
                        // otherwise it takes the flag of the first equal number.
                        var idNumber = true
                        for (number in contact.contactNumbers) {
                            if (number.fullNumber == key) {
                                idNumber = number.isIdNumber
                                break
                            }
                        }
                        // Passing false suppresses per-number events; a single batch notification
                        // follows the loop.
                        linkContactNumber(identifire, key, idNumber, false)
                        needUpdate = true
                    }
                }
            }
            if (needUpdate) {
                notifyContactsUpdated()
                postEvent(EventBus.EventType.CONTACT_LIST_CHANGED, Intent())
            }
        }
    }

    /**
     * A null list is ignored. Each item is matched to a stored contact by its "extId". The loop
     * stops as soon as `started` is false, leaving the remaining items unapplied.
     */
    fun updateContactsFromServer(contacts: List<HashMap<String, Any?>>?) {
        if (contacts == null) return
        synchronized(lock) {
            val ids = ArrayList<String>()
            var needUpdate = false
            for (c in contacts) {
                if (!started) break
                val identifire = c["extId"] as? String
                if (identifire != null) ids.add(identifire)
                val id = c["id"] as? Long

                val contact = ZangiEngine.getInstance().messageStorage().getContactByJid(identifire)
                if (contact != null) {
                    val numbers = c["numbers"] as? List<HashMap<String, Any?>>
                    // A stored number that has an email is matched by email; otherwise it is
                    // matched by full number. The saved full number becomes "" when the server's
                    // is null or equals the email. For example, a server entry with email "a@b"
                    // and fullNumber "a@b" marks the matching email entry `isZangi` = 1 with
                    // fullNumber "".
                    numbers?.forEach inner@{ n ->
                        val isZangi = n["zangi"] as? Boolean ?: false
                        var fullNumber = n["fullNumber"] as? String
                        val email = n["email"] as? String
                        contact.contactNumbers.forEach { number ->
                            if (number.email != null) {
                                if (email == number.email) {
                                    number.isZangi = if (isZangi) 1 else 0
                                    fullNumber = if (fullNumber == null || fullNumber == email) "" else fullNumber
                                    number.fullNumber = fullNumber
                                    ZangiEngine.getInstance().messageStorage().saveContactNumber(number)
                                }
                            } else {
                                if (number.fullNumber != null && fullNumber == number.fullNumber) {
                                    number.isZangi = if (isZangi) 1 else 0
                                    fullNumber = if (fullNumber == null || fullNumber == email) "" else fullNumber
                                    number.fullNumber = fullNumber
                                    ZangiEngine.getInstance().messageStorage().saveContactNumber(number)
                                }
                            }
                        }
                    }
                    // Marked synced even when no number matched. `contactId` falls back to 0 when
                    // "id" is absent or not a Long.
                    contact.synced = true
                    contact.contactId = id ?: 0L
                    ZangiEngine.getInstance().messageStorage().updateContact(contact)
                    needUpdate = true
                }
            }

            if (needUpdate) {
                notifyContactsUpdated()
                postEvent(
                    EventBus.EventType.CONTACT_LIST_CHANGED,
                    Intent()
                )
            }
        }
    }

    /**
     * Not run under `lock`. The filter treats a missing or non-Boolean `internal` flag as true, so
     * such an entry passes both this method and `linkServerContactsByHash`.
     */
    fun addNewServerContacts(serverContacts: HashMap<String, HashMap<String, Any?>>) {
        var needUpdateHistory = false
        serverContacts.forEach inner@{ (key, c) ->
            if (key == "") {
                Logger.info(ContactsLogTag.get(), "ct -> $c")
                return@inner
            }
            val internal = c["internal"] as? Boolean != false
            if (!internal) return@inner
            // If the contact cannot be created from the entry, it is skipped. Otherwise its number
            // is created from the key, the contact is saved and an avatar download starts.
            val contact = ContactsManagerDB.createContact(c) ?: return@inner
            ContactsManagerDB.createContactNumber(key, contact)
            ZangiEngine.getInstance().messageStorage().updateContact(contact)
            updateContactAvatar(contact)
            needUpdateHistory = true
        }
        if (needUpdateHistory) {
            notifyContactsUpdated()
            postEvent(
                EventBus.EventType.CONTACT_LIST_CHANGED,
                Intent()
            )
        }
    }

    fun findContactByNumber(number: String?): Contact? {
        if (number == null) return null
        // Every plus is stripped, but only when the input starts with one; for example "+123"
        // becomes "123". The lookup passes a null email and returns the first linked contact.
        val num = if (number.startsWith("+")) number.replace("+", "") else number
        return ZangiEngine.getInstance().messageStorage().getContactNumber(num, null)?.firstContact
    }

    fun findContactByEmail(email: String?): Contact? {
        // The lookup passes a null number; a null email is passed through unchanged.
        val storageNumber = ZangiEngine.getInstance().messageStorage().getContactNumber(null, email)
        return storageNumber?.firstContact
    }

    /**
     * Does nothing if no stored contact has this identifier. Otherwise it links number and contact
     * in both directions and saves the number before the contact. With `addEvent`, it drops the
     * number's cached profile image and posts CONTACT_CHANGED carrying the identifier.
     */
    fun linkContactNumber(identifire: String, fullNumber: String, idNumber: Boolean, addEvent: Boolean = true) {
        val storage = ZangiEngine.getInstance().messageStorage()
        val contact = storage.getContactByJid(identifire) ?: return
        val number = ContactNumberDao.getOrCreateInternalNumber(fullNumber, null)
        number.addContact(contact)
        contact.addContactNumberObject(number)
        number.isIdNumber = idNumber
        ZangiEngine.getInstance().messageStorage().saveContactNumber(number)
        ZangiEngine.getInstance().messageStorage().updateContact(contact)

        if (addEvent) {
            notifyContactsUpdated()
            val identifires = ArrayList<String?>()
            identifires.add(contact.identifire)
            AvatarManager.removeProfileImageCache(number.fullNumber)
            postEvent(
                EventBus.EventType.CONTACT_CHANGED,
                identifire
            )
        }
    }

    /**
     * Checks run in order: identifier, then the list, then the stored contact. Each failure calls
     * the completion with false before showing a toast. These toasts are shown on the calling
     * thread, unlike those in `sendIdNumbersToServer`, which are posted to the UI thread.
     */
    fun addIdNumbers(identifire: String?, numbers: List<String>, replacedNumber: String?, completition: (Boolean) -> Unit) {
        if (identifire == null) {
            Logger.error(ContactsLogTag.get(), "can't add id Number, identifire is null")

            completition(false)
            Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }
        if (numbers.isEmpty()) {
            Logger.error(ContactsLogTag.get(), "can't add id Number, number is null")

            completition(false)
            Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }

        val contact = ZangiEngine.getInstance().messageStorage().getContactByJid(identifire)
        if (contact == null) {
            Logger.error(ContactsLogTag.get(), "can't add id Number, contact is null")

            completition(false)
            Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }

        val fullNumbers = ArrayList<String>()
        // Each number is converted with the default zip code, falling back to the raw input when
        // the conversion returns null. Because `forEach` is inline, the `return` leaves
        // `addIdNumbers` itself, so one number that ends up empty cancels the whole request.
        numbers.forEach { number ->
            val fullNumberE164 = (PhoneUtils.toE164WithoutPlus(number, PhoneUtils.getDefaultZipCode(), false) ?: number)
            if (fullNumberE164 == "") {
                Logger.error(ContactsLogTag.get(), "can't add id Number, fullNumber is null")

                completition(false)
                Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_LONG).show()
                return
            }

            // Removes a plus that the raw fallback may keep, so "+123" is sent as "123".
            val fullNumber = if (fullNumberE164.startsWith("+")) fullNumberE164.replace("+", "") else fullNumberE164
            fullNumbers.add(fullNumber)
        }

        sendIdNumbersToServer(contact, fullNumbers, replacedNumber, completition)
    }

    /**
     * Makes no local change. It sends one {number, identifier} map per number, using the
     * identifier read back from the stored contact. An empty list still sends the request.
     */
    fun deleteIdNumbers(identifire: String?, fullNumbers: List<String>, completition: (Boolean) -> Unit) {
        if (identifire == null) {
            Logger.error(ContactsLogTag.get(), "can't delete id Number, identifire is null")

            completition(false)

            return
        }

        val contact = ZangiEngine.getInstance().messageStorage().getContactByJid(identifire)
        val identifier = contact?.identifire
        if (identifier == null) {
            Logger.error(ContactsLogTag.get(), "can't delete id Number, contact is null")

            completition(false)

            return
        }

        val numbers = ArrayList<Map<String, String>>()
        fullNumbers.forEach { number ->
            val map = HashMap<String, String>()
            map["number"] = number
            map["identifier"] = identifier
            numbers.add(map)
        }

        ContactsManagerRequests.deleteNumberFromServer(numbers, completition)
    }

    /**
     * When the contact has neither a non-empty number nor an email, it returns without calling the
     * completion. A null response also drops the completion. Otherwise storage is updated before
     * the callback runs.
     */
    fun fetchContactInfo(contact: Contact, completition: ((ContactInfoResponse) -> Unit)?) {
        val fullNumbers = getFullNumbers(contact.contactNumbers)
        val emails = getEmails(contact.contactNumbers)

        if (fullNumbers.isEmpty() && emails.isEmpty()) {

            return
        }

        val request = com.zalrebex.zangi.core.requests.ContactInfoRequest(fullNumbers, emails)
        request.sendRequestAsync { response, error, extra ->
            if (response == null) return@sendRequestAsync

            // If the response is not a list, the cast yields null for `ContactInfoResponse`.
            val result = ContactInfoResponse(response as? List<HashMap<String, Any?>>)
            applyServerResponse(result)

            completition?.invoke(result)
        }

    }

    /**
     * Only items flagged as users are applied, so the `isZangi` assignment below always stores 1.
     */
    fun applyServerResponse(response: ContactInfoResponse) {
        response.items.forEach {
            if (!it.isZangi) return@forEach
            val number = ZangiEngine.getInstance().messageStorage().getContactNumber(it.fullNumber, it.email)
            // A user item whose number is not stored here is skipped; later items still apply.
            number ?: return@forEach
            // The server's email and full number replace the stored ones, including null values.
            number.email = it.email
            number.fullNumber = it.fullNumber
            if (it.fullNumber != null && it.fullNumber != "") {
                // This reads the stored `isZangi` before it is overwritten below. For example,
                // with the stored value 1 and fullNumber "10555", the display number stays
                // "10555"; with 0 it becomes "+10555".
                number.number =
                    if (number.isZangi == 1 && hasCountryPrefix(it.fullNumber)) it.fullNumber.toString() else "+" + it.fullNumber
            }
            number.isZangi = if (it.isZangi) 1 else 0
            if (it.details != null && it.isZangi) {
            }
            ZangiEngine.getInstance().messageStorage().saveContactNumber(number)
        }
    }

    /**
     * Null gives false; "87x" and "+87x" both give true.
     */
    fun hasCountryPrefix(s: String?): Boolean {
        if (s == null) return false
        return countryPrefixes.any { s.startsWith(it) || s.startsWith("+$it") }
    }

    /**
     * A null list gives an empty result. Null and empty numbers are skipped, and the input order
     * is kept; `getEmails` follows the same rules for emails.
     */
    fun getFullNumbers(array: List<ContactNumber>?): List<String> {
        val result = ArrayList<String>()
        if (array == null) {
            return result
        }
        array.forEach {
            if (it.fullNumber != null && it.fullNumber != "") {
                result.add(it.fullNumber!!)
            }
        }
        return result
    }

    fun getEmails(array: List<ContactNumber>?): List<String> {
        val result = ArrayList<String>()
        if (array == null) {
            return result
        }
        array.forEach {
            if (it.email != null && it.email != "") {
                result.add(it.email!!)
            }
        }
        return result
    }

    /**
     * When `mediaAutoSave` is false, the completion runs at once and the method returns true.
     * Otherwise two permission checks are chained: the first check's listener runs the second on
     * grant, and if the first returns true synchronously, the second is checked again below. The
     * return value reflects only these synchronous results. Grants that arrive later in listeners
     * change the local `enabled` after it has been returned, so they reach the caller only through
     * the completion.
     */
    fun requestContactPermissions(context: Context, focus: Boolean, completition: (() -> Unit)?): Boolean {
        if (!AppConstants.mediaAutoSave) {
            completition?.invoke()
            return true
        }

        var enabled = false
        enabled = PermissionUtils.checkPermission(context, 1006, focus, object: PermissionUtils.ConfirmListener {
            override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                if (granted) {
                    if (PermissionUtils.checkPermission(context, 1010, focus, object : PermissionUtils.ConfirmListener {
                            override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                                if (granted) {
                                    enabled = true
                                    completition?.invoke()
                                }
                            }
                        })) {
                        enabled = true
                        completition?.invoke()
                    }
                }
            }
        })


        if (enabled) {
            enabled = PermissionUtils.checkPermission(context, 1010, focus, object : PermissionUtils.ConfirmListener {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                    if (granted) {
                        completition?.invoke()
                    } else {
                        enabled = false
                    }
                }
            })
        }

        if (enabled && completition != null) {
            completition()
        }

        return enabled
    }

    fun notifyContactsUpdated() {
    }

    fun onSyncStateChanged(started: Boolean) {}

    /**
     * Announces that the local import finished, before the server upload starts.
     */
    private fun onContactImportFinished() {
        notifyContactsUpdated()
        postEvent(EventBus.EventType.CONTACT_FINISH_IMPORT, null)
    }

    private fun notifyContactChanged() {
        postEvent(EventBus.EventType.CONTACT_CHANGED, null)
    }

    fun setContactPermission(enabled: Boolean) {
        ZangiEngine.getInstance().preferences().putBoolean("is_contact_permission", enabled, true)
    }

    /**
     * All notifications in this object go through this dispatcher.
     */
    public fun postEvent(type: EventBus.EventType, obj: Any?) {
        EventBus.EventDispatcher.dispatch(type, obj)
    }

    /**
     * Same flow as the overload above, but it uses the application context for both checks.
     */
    public fun requestContactPermissions(focus: Boolean, completition: (() -> Unit)?): Boolean {
        if (!AppConstants.mediaAutoSave) {
            completition?.invoke()
            return true
        }

        var enabled = false
        enabled = PermissionUtils.checkPermission(MainApplication.getMainContext(), 1006, focus, object: PermissionUtils.ConfirmListener {
            override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                if (granted) {
                    if (PermissionUtils.checkPermission(MainApplication.getMainContext(), 1010, focus, object : PermissionUtils.ConfirmListener {
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                            if (granted) {
                                enabled = true
                                completition?.invoke()
                            }
                        }
                    })) {
                        enabled = true
                        completition?.invoke()
                    }
                }
            }
        })


        if (enabled) {
            enabled = PermissionUtils.checkPermission(MainApplication.getMainContext(), 1010, focus, object : PermissionUtils.ConfirmListener {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                    if (granted) {
                        completition?.invoke()
                    } else {
                        enabled = false
                    }
                }
            })
        }

        if (enabled && completition != null) {
            completition()
        }

        return enabled
    }

    /**
     * A contact without an identifier is marked as downloaded and saved without any request.
     * Otherwise it is saved as not downloaded first. The completion re-reads the contact by
     * identifier, marks it downloaded whatever the result, and posts a list event only when an
     * avatar arrived.
     */
    private fun updateContactAvatar(contact: Contact) {
        val identifire = contact.identifire ?: ""
        if (identifire == "") {
            contact.downloadedAvatarFromServer = true
            ZangiEngine.getInstance().messageStorage().updateContact(contact)
            return
        }
        contact.downloadedAvatarFromServer = false
        ZangiEngine.getInstance().messageStorage().updateContact(contact)

        ContactAvatarManager.downloadContactAvatar(identifire, completion = { downloaded ->
            val contactNew = ZangiEngine.getInstance().messageStorage().getContactByJid(identifire)
            contactNew?.downloadedAvatarFromServer = true
            contactNew?.let { ZangiEngine.getInstance().messageStorage().updateContact(it) }
            if (downloaded) {
                postEvent(EventBus.EventType.CONTACT_LIST_CHANGED, Intent())
            }
        })
    }

    /**
     * Failures are checked in order: a null response or a server error show the not-connected
     * toast, and an unparseable response shows the invalid-number toast. Toasts are posted to the
     * UI thread because the callback may run off it.
     */
    private fun sendIdNumbersToServer(contact: Contact, numbers:List<String>, replacedNumber: String?, completition: (Boolean) -> Unit) {
        val identifire = contact.identifire ?: ""

        ContactsManagerSync.sendInternalNumberInformationToServer(contact, numbers, replacedNumber, { response, error ->
            if (response == null) {
                Logger.error(ContactsLogTag.get(), "can't add id number to server, response is null")

                completition(false)
                ThreadUtils.runOnUiThread {
                    Toast.makeText(MainApplication.getMainContext(), R.string.not_connected, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }
            if (error != null) {
                Logger.error(ContactsLogTag.get(), "can't add id number to server, error came from server")

                completition(false)
                ThreadUtils.runOnUiThread {
                    Toast.makeText(MainApplication.getMainContext(), R.string.not_connected, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }

            val result = response as? List<HashMap<String, Any?>>
            if (result == null) {
                Logger.error(ContactsLogTag.get(), "can't add id number to server, can't parse response to arr")

                completition(false)
                ThreadUtils.runOnUiThread {
                    Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }

            // Stays true unless some response item matches a requested number, by `number` or
            // `fullNumber`, with status "REGISTERED". `break` exits only the inner loop. For
            // example, requesting ["123","456"] with 123 REGISTERED and 456 PENDING links only 123
            // and reports true. Each link posts its own CONTACT_CHANGED.
            var invalid = true

            for (item in result) {
                val number = item["number"] as? String ?: ""
                val fullNumber = item["fullNumber"] as? String ?: ""
                val status = item["status"] as? String ?: ""
                for (requested in numbers) {
                    if (number == requested || fullNumber == requested) {
                        if (status == "REGISTERED") {
                            linkContactNumber(identifire, requested, true)
                            invalid = false
                            break
                        }
                    }
                }
            }

            if (invalid) {
                Logger.error(ContactsLogTag.get(), "invalide number")

                completition(false)
                ThreadUtils.runOnUiThread {
                    Toast.makeText(MainApplication.getMainContext(), R.string.invalid_number, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }


            // The replaced number is removed only after at least one registration succeeded, using
            // a freshly read contact.
            if (replacedNumber != null) {
                ZangiEngine.getInstance().messageStorage().getContactByJid(identifire)?.apply {
                    removeContactNumber(this, replacedNumber)

                }
            }

            completition(true)

        })
    }

    /**
     * Unlinks the number and contact on both sides, and clears the id flag once no contacts remain
     * before the record is handed to `deleteIfUnused`. It then saves the contact, drops the
     * number's cached profile image and dispatches CONTACT_CHANGED.
     */
    private fun removeContactNumber(contact: Contact, number: String) {
        val contactNumber = ContactNumberDao.getOrCreateNumber(number, null)
        contactNumber?.apply {
            this.removeContactObject(contact)
            contact.removeContactNumberObject(this)

            if (this.contacts.size == 0) this.isIdNumber = false

            ContactNumberDao.deleteIfUnused(this)

            ZangiEngine.getInstance().messageStorage().updateContact(contact)
            AvatarManager.removeProfileImageCache(this.fullNumber)

            EventBus.EventDispatcher.dispatch(EventBus.EventType.CONTACT_CHANGED, null)
        }
    }

}
