package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.io.File

/** Writes the contact card of a contact message as a vCard file, to share it with other apps. */
object VCardManager {

    /** The vCard (one card per contact in the message) in the app's cache, or null when there is none. */
    @JvmStatic
    fun makeVCardFromMessage(message: ZangiMessage): File? {
        val contacts = message.contactMessageInfo ?: return null
        if (contacts.isEmpty()) return null
        val text = StringBuilder()
        for (contact in contacts) {
            val name = contact.name ?: contact.fullNumber ?: contact.number ?: ""
            text.append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            text.append("FN:").append(escape(name)).append("\r\n")
            val number = contact.fullNumber ?: contact.number
            if (!number.isNullOrEmpty()) {
                text.append("TEL;TYPE=CELL:").append(number).append("\r\n")
            }
            text.append("END:VCARD\r\n")
        }
        val file = File(MainApplication.getMainContext().cacheDir, "contact_" + (message.msgId ?: System.currentTimeMillis()) + ".vcf")
        file.writeText(text.toString())
        return file
    }

    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n")
}
