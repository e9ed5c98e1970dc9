/*
 * Runs one-off preparation steps, each gated by a boolean in the configuration service that the
 * step clears once it has run. prepare() deletes old background images synchronously, then starts
 * a contact import and, if needed, a file-message migration, each on its own background thread, so
 * those two may overlap. The import folds the joined contacts and numbers tables into linked maps
 * with queryContactRows, deletes the old rows, and writes each contact and its numbers back
 * through the storage service. syncAndRequestPermission() marks stored contacts unsynced and
 * records the contact permission result.
 */
package com.zalrebex.zangi.managers

import android.database.Cursor
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.services.impl.ContactsImporter
import com.zalrebex.zangi.core.services.impl.FilePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import java.io.File

object PrepareManager {

    /**
     * Moves each file message's file from the path resolveMessageFilePath finds to msg.filePath.
     * The flag is set only after every move returns. If a call throws on this plain Thread, the
     * flag stays false and the next prepare() starts the migration again.
     */
    private object FileMigrationTask : Runnable {
        override fun run() {
            val messages = ZangiEngine.getInstance().getStorageService().getFileMessages()
            for (msg in messages) {
                val src = resolveMessageFilePath(msg)
                val dest = msg.filePath
                FileManager.moveFile(src, dest)
            }
            setFileLocationFlag(true)
        }
    }

    /**
     * Marks every stored contact unsynced and saves each one separately, then clears the sync flag
     * so syncInternalContacts stops scheduling this task.
     */
    private object ContactSyncResetTask : () -> Unit {
        override fun invoke() {
            val contacts = ZangiEngine.getInstance().getStorageService().getAllContacts()
            for (contact in contacts) {
                contact.setSynced(false)
                ZangiEngine.getInstance().getStorageService().updateContact(contact)
            }
            setInternalContactsSyncFlag(false)
        }
    }

    /**
     * Deletes each contact's old row and all of its number rows by id before saveContact writes
     * them back. After the loop it sets both importer flags and clears its own flag, so the import
     * is not scheduled again.
     */
    private object ContactImportTask : () -> Unit {
        override fun invoke() {
            val contacts = queryContactRows()
            for ((_, contact) in contacts) {
                // Always a Long, because readContactRow stores the cursor's extId value under this
                // key.
                val extId = contact["extId"] as Long

                deleteContact(extId)
                // readContactRow creates this list empty, so a contact with no numbers deletes
                // nothing here.
                val numbers = contact["numbers"] as List<HashMap<String, Any?>>
                for (n in numbers) {
                    val id = n["id"] as Long

                    deleteNumber(id)
                }
                saveContact(contact)
            }
            ContactsImporter.setContactsImported(true)
            ContactsImporter.setServerContactsImported(true)
            setContactImportFlag(false)
        }
    }

    /**
     * Each step checks the connection itself, so calling this offline leaves the permission flag
     * untouched. It does clear the sync flag.
     */
    fun syncAndRequestPermission() {
        syncInternalContacts()
        requestContactPermission()
    }
    /**
     * Cleanup finishes before this returns. The import and the migration only get started here and
     * may still be running afterwards.
     */
    fun prepare() {
        cleanupStaleBackgrounds()
        runContactImport()
        migrateFilesIfNeeded()
    }

    // region State flag helpers
    private fun isBackgroundClearEnabled(): Boolean =
        Engine.getInstance().getConfigurationService().getBoolean("is_to_cleare_backgrounds_4.7.2.5", true)

    /**
     * The cleanup, import, permission and internal-sync flags read as true until cleared, so those
     * steps run on first launch.
     */
    private fun setBackgroundClearFlag(enabled: Boolean) {
        Engine.getInstance().getConfigurationService().putBoolean("is_to_cleare_backgrounds_4.7.2.5", enabled, true)
    }

    private fun isContactImportEnabled(): Boolean =
        Engine.getInstance().getConfigurationService().getBoolean("is_to_contact_import_5.1.1", true)

    private fun setContactImportFlag(enabled: Boolean) {
        Engine.getInstance().getConfigurationService().putBoolean("is_to_contact_import_5.1.1", enabled, true)
    }

    /**
     * Unlike the other flags this one defaults to false, and the migration runs while it reads
     * false.
     */
    private fun isFileLocationSet(): Boolean =
        Engine.getInstance().getConfigurationService().getBoolean("file_location_5.0.0", false)

    private fun setFileLocationFlag(enabled: Boolean) {
        Engine.getInstance().getConfigurationService().putBoolean("file_location_5.0.0", enabled, true)
    }

    private fun isContactPermissionSet(): Boolean =
        Engine.getInstance().getConfigurationService().getBoolean("set_contact_permission_5.0.7", true)

    private fun setContactPermissionFlag(sync: Boolean) {
        Engine.getInstance().getConfigurationService().putBoolean("set_contact_permission_5.0.7", sync, true)
    }

    private fun isInternalContactsSyncEnabled(): Boolean =
        Engine.getInstance().getConfigurationService().getBoolean("send_internal_contacts_to_server_5.0.7", true)

    private fun setInternalContactsSyncFlag(enabled: Boolean) {
        Engine.getInstance().getConfigurationService().putBoolean("send_internal_contacts_to_server_5.0.7", enabled, true)
    }
    // endregion

    // region Cleanup stale backgrounds
    private fun cleanupStaleBackgrounds() {
        // The flag is cleared at the end even when the try block throws, so the cleanup is
        // attempted only once.
        if (!isBackgroundClearEnabled()) return
        try {
            // Every entry in the background directory except the default-background folder is
            // deleted.
            val chatPhotos = File(FilePaths.backgroundDirPath())
            if (chatPhotos.exists() && chatPhotos.length() > 0) {
                for (file in chatPhotos.listFiles()) {
                    // Dropping the last character lets a configured path that ends in a separator
                    // match File.path, which never ends in one.
                    if (!file.path.equals(FilePaths.defaultBackgroundDirPath().substring(0, FilePaths.defaultBackgroundDirPath().lastIndex)))
                        file.delete()
                }
            }
            val bgDir = File(FilePaths.rootDirPath())
            if (bgDir.exists() && bgDir.length() > 0) {
                // Skips the background folder itself. In each other folder under the root, it
                // deletes children whose names start with "a" (any case), or start with "0" and
                // are at most 7 characters long. For example, "012.jpg" (7 characters) is deleted
                // and "0123.jpg" (8) is kept.
                for (folder in bgDir.listFiles()) {
                    if (!folder.path.equals(FilePaths.backgroundDirPath().substring(0, FilePaths.backgroundDirPath().lastIndex))) {
                        // listFiles() returns null for a plain file, so the continue skips
                        // non-directories.
                        for (child in folder.listFiles() ?: continue) {
                            if (child.name.startsWith("a", true) || (child.name.startsWith("0", true) && (child.name.length <= 7))) {
                                child.delete()
                            }
                        }
                    }
                }
            }
            // Reached only if none of the deletions above threw.
            Engine.getInstance().getStorageService().putSetting("DEFAULT_BACKGROUND_PATH", "a007.jpg")
        } catch (e: Exception) {
            Logger.info("prepareManager", " $e")
        }
        setBackgroundClearFlag(false)
    }
    // endregion

    // region Contact sync
    private fun syncInternalContacts() {
        // Offline, or with mediaAutoSave set, the flag is cleared without resetting any contact,
        // so the reset is dropped for good.
        if (!ConnectionState.isConnected() || AppConstants.mediaAutoSave) {
            setInternalContactsSyncFlag(false)
            return
        }
        if (isInternalContactsSyncEnabled()) {
            // The task clears the flag itself when it finishes, so a second call made before then
            // can schedule it again.
            ThreadUtils.runInBackground(ContactSyncResetTask)
        }
    }

    private fun requestContactPermission() {
        // Offline the flag stays set, so the permission is checked on a later call.
        if (!ConnectionState.isConnected()) return
        if (isContactPermissionSet()) {
            // The permission result is stored and the flag cleared, so the check happens only
            // once.
            val syncVal = PermissionUtils.checkPermission(MainApplication.getContext(), 1006, true, null)
            ContactSyncManager.setContactPermission(syncVal)
            setContactPermissionFlag(false)
        }
    }

    private fun runContactImport() {
        if (!isContactImportEnabled()) return
        // Unlike requestContactPermission, going offline here clears the flag, so the import is
        // dropped permanently.
        if (!ConnectionState.isConnected()) {
            setContactImportFlag(false)
            return
        }
        ThreadUtils.runInBackground(ContactImportTask)
    }
    // endregion

    // region File migration
    private fun migrateFilesIfNeeded() {
        // Only FileMigrationTask sets this flag, after every message has been moved.
        if (!isFileLocationSet()) {
            Thread(FileMigrationTask).start()
        }
    }
    // endregion

    fun resolveMessageFilePath(message: ZangiMessage): String {
        // The primary path lies under filesDirPath. A file type containing "pdf" in any case uses
        // "fileName.fileType", and anything else, including a null fileInfo, uses the message id.
        // For example, type "PDF" with name "report" gives filesDirPath + "report.PDF". If that
        // file is missing, the same name under secondaryFilesDir is used only if it exists.
        // Otherwise the missing primary path is returned.
        val fileInfo = message.getZangiFileInfo()
        val type = fileInfo?.getFileType()
        var dest = if (type != null && type.toLowerCase().contains("pdf")) {
            FilePaths.filesDirPath() + fileInfo?.getFileName() + "." + fileInfo?.getFileType()
        } else {
            FilePaths.filesDirPath() + message.getMsgId()
        }
        val file = File(dest)
        if (!file.exists()) {
            val fallback = if (type != null && type.toLowerCase().contains("pdf")) {
                FilePaths.secondaryFilesDir().toString() + fileInfo?.getFileName() + "." + fileInfo?.getFileType()
            } else {
                FilePaths.secondaryFilesDir().toString() + message.getMsgId()
            }
            if (File(fallback).exists()) {
                dest = fallback
            }
        }
        return dest
    }

    // region Helper methods

    private fun queryContactRows(): HashMap<Long, HashMap<String, Any?>> {
        // The LEFT OUTER JOIN gives one row per contact and number pair. A contact without numbers
        // gives one row with empty number columns, and that row adds the contact with no number
        // map. All rows are folded into one map per extId.
        val result = HashMap<Long, HashMap<String, Any?>>()
        // Number maps are keyed by e164 phone, or by email when the phone is empty. A second
        // contact with the same phone reuses the map, and both contacts end up in its "contacts"
        // list.
        val phoneToNumber = HashMap<String, HashMap<String, Any?>>()
        var cursor: Cursor? = null

        try {
            // If no database is returned, the cursor stays null and an empty map is returned.
            cursor = DatabaseHelper.getReadableDb(MainApplication.getContext())
                ?.rawQuery("SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId", null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val extId = cursor.getLong(cursor.getColumnIndex("extId"))
                    // The first row for an extId builds the contact map, and later rows for the
                    // same contact reuse it.
                    val contact = result[extId] ?: readContactRow(cursor, extId)
                    val joinIdx = cursor.getColumnIndex("contact_id")
                    // A NULL contact_id means the outer join found no number, so only the contact
                    // is recorded. If the column is missing, the index is -1 and the row is
                    // treated as joined.
                    if (joinIdx >= 0 && cursor.isNull(joinIdx)) {
                        result[extId] = contact
                        continue
                    }

                    val phone = getStringColumn(cursor, "e164number")
                    val email = getStringColumn(cursor, "display_email")
                    // "" is never stored as a key, so an empty phone falls through to the email
                    // lookup. When both are empty, each row builds a new number map.
                    val number = phoneToNumber[phone]
                        ?: phoneToNumber[email]
                        ?: readNumberRow(cursor, phone)

                    val numbersList = contact["numbers"] as ArrayList<HashMap<String, Any?>>
                    numbersList.add(number)

                    val contactsList = number["contacts"] as ArrayList<HashMap<String, Any?>>
                    contactsList.add(contact)
                    // A number with neither phone nor email is not registered, so it is never
                    // shared.
                    if (phone != "") {
                        phoneToNumber[phone] = number
                    } else if (email != "") {
                        phoneToNumber[email] = number
                    }
                    result[extId] = contact
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            // An exception stops the fold, and the contacts collected so far are still returned.
            Logger.error(PrepareManagerTag.tag, e.message)
        } finally {
            // Closes the cursor on both the normal and the exception path.
            if (cursor != null && !cursor.isClosed) cursor.close()
        }
        return result
    }

    private fun saveContact(contact: HashMap<String, Any?>) {
        // Only names, date, version, status, favorite and identifier are copied. Prefix, suffix,
        // photo and the "zangi" value read by readContactRow are ignored.
        val contactDB = Contact().apply {
            setFirstName(contact["firstName"] as String? ?: "")
            setLastName(contact["lastName"] as String? ?: "")
            setModificationDate(contact["modifiedDate"] as Long?)
            setVersion(contact["version"] as Int? ?: 0)
            setStatus(contact["status"] as Int? ?: 0)
            setFavorite(contact["favorite"] as Boolean? ?: false)
            setIdentifire((contact["extId"] as Long).toString())
        }

        // The contact is stored before its numbers are linked, then stored again once it holds
        // them.
        ZangiEngine.getInstance().getStorageService().updateContact(contactDB)
        val numbers = contact["numbers"] as List<HashMap<String, Any?>>
        for (n in numbers) {
            val number = buildContactNumber(n)
            // Links both ways: the number points to the contact and the contact lists the number.
            number.addContactObject(contactDB)
            contactDB.addContactNumberObject(number)
            ZangiEngine.getInstance().getStorageService().saveContactNumber(number)
        }

        ZangiEngine.getInstance().getStorageService().updateContact(contactDB)
    }

    private fun buildContactNumber(n: HashMap<String, Any?>): ContactNumber {
        // readNumberRow always stores a non-null string here.
        var fullNumber = n["fullNumber"] as String?
        val raw = n["number"] as String? ?: ""
        var e164: String?

        if (fullNumber == "" && raw != "") {
            fullNumber = PhoneUtils.toE164WithoutPlus(raw, PhoneUtils.defaultZipCode, false)
            e164 = if (fullNumber != null && fullNumber != "") fullNumber else raw
        } else {
            e164 = fullNumber
        }

        if (e164 != null && e164.startsWith("+")) {
            // replace removes every "+", not only the leading one. For example, "+37491..."
            // becomes "37491...".
            e164 = e164.replace("+", "")
        }

        val email = n["email"] as String?

        var existing = ZangiEngine.getInstance().getStorageService().findContactNumber(e164, email)
        if (existing == null) {
            existing = ContactNumber().apply {
                setFullNumber(e164 ?: "")
                setNumber(n["number"] as String? ?: "")
                setEmail(email ?: "")
                setLabel(n["label"] as String? ?: "")
                setZangi(n["isZangi"] as Int? ?: 0)
                setFavorite(n["isFavorite"] as Boolean? ?: false)
                setSyncProfile(n["isSyncProfile"] as Boolean? ?: false)
                setEngineVersion(n["engineVersion"] as String? ?: "")
                setIdNumber(n["isIdNumber"] as Boolean? ?: false)
            }
            if (n["isZangi"] == 1) {
                Logger.info(PrepareManagerTag.tag, "fdsjshfdk")
            }
            ZangiEngine.getInstance().getStorageService().saveContactNumber(existing)
        }
        return existing
    }

    /**
     * The row is matched by extId. A null database skips the delete, and errors are logged and
     * swallowed.
     */
    fun deleteContact(extId: Long) {
        try {
            val db = DatabaseHelper.getWritableDb(MainApplication.getContext())
            val where = "extId = $extId"
            db?.delete("contacts", where, null)
        } catch (e: Exception) {
            Logger.error(PrepareManagerTag.tag, e.message)
        }
    }

    fun deleteNumber(id: Long) {
        try {
            val db = DatabaseHelper.getWritableDb(MainApplication.getContext())
            // A null database makes !! throw, which is caught and logged like any delete failure.
            db!!.delete("numbers", "number_field_id = $id", null)
        } catch (e: Exception) {
            Logger.error(PrepareManagerTag.tag, "faild to delete $id")
        }
    }

    /**
     * "id" repeats the extId column, and the zangi and favorite columns become booleans by
     * comparing with 1. queryContactRows fills the "numbers" list.
     */
    private fun readContactRow(cursor: Cursor, extId: Long): HashMap<String, Any?> {
        val row = HashMap<String, Any?>()
        row["extId"] = extId
        row["id"] = getLongColumn(cursor, "extId")
        row["firstName"] = getStringColumn(cursor, "firstName")
        row["lastName"] = getStringColumn(cursor, "lastName")
        row["modifiedDate"] = getLongColumn(cursor, "modifyDate")
        row["suffix"] = getStringColumn(cursor, "name_suffix")
        row["prefix"] = getStringColumn(cursor, "name_prefix")
        row["version"] = getIntColumn(cursor, "version")
        row["status"] = getIntColumn(cursor, "contact_status")
        row["ppUriSuffix"] = getStringColumn(cursor, "contact_pp_uri")
        row["zangi"] = getIntColumn(cursor, "zangi") == 1
        row["favorite"] = getIntColumn(cursor, "favorite") == 1
        row["numbers"] = ArrayList<HashMap<String, Any?>>()
        row["identifire"] = extId.toString()
        return row
    }

    /**
     * The "contacts" list holds back-references that queryContactRows adds, one per contact
     * sharing this number.
     */
    private fun readNumberRow(cursor: Cursor, phone: String): HashMap<String, Any?> {
        val row = HashMap<String, Any?>()
        row["id"] = getLongColumn(cursor, "number_field_id")
        row["number"] = getStringColumn(cursor, "display_number")
        row["email"] = getStringColumn(cursor, "display_email") ?: ""
        row["fullNumber"] = phone ?: ""
        row["label"] = getStringColumn(cursor, "label")
        row["contactExtId"] = getLongColumn(cursor, "contact_id")
        row["isZangi"] = getIntColumn(cursor, "is_zangi")
        row["isFavorite"] = getIntColumn(cursor, "is_favorite") == 1
        row["isSyncProfile"] = getIntColumn(cursor, "is_syncProfile") == 1
        row["engineVersion"] = getStringColumn(cursor, "table_number_engine_version")
        row["isIdNumber"] = getIntColumn(cursor, "table_number_id_number") == 1
        row["contacts"] = ArrayList<HashMap<String, Any?>>()
        return row
    }

    /**
     * A missing column or a NULL value both yield "".
     */
    private fun getStringColumn(cursor: Cursor, column: String): String {
        var result = ""
        val idx = cursor.getColumnIndex(column)
        if (idx >= 0) result = cursor.getString(idx) ?: ""
        return result
    }

    /**
     * A missing column yields 0, which readContactRow and readNumberRow turn into false.
     */
    private fun getIntColumn(cursor: Cursor, column: String): Int {
        val idx = cursor.getColumnIndex(column)
        return if (idx >= 0) cursor.getInt(idx) else 0
    }

    private fun getLongColumn(cursor: Cursor, column: String): Long {
        val idx = cursor.getColumnIndex(column)
        return if (idx >= 0) cursor.getLong(idx) else 0L
    }
    // endregion
}
