/*
 * Supplies the one log tag that ContactsImporter uses.
 */
package com.zalrebex.zangi.core.services.impl

object ImportContactsLog {
    private const val TAG: String = "ImportContactsManager"

    fun getTag(): String {
        return ImportContactsLog.TAG
    }
}
