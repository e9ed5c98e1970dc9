package com.zalrebex.zangi.addcontact

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.items.AddContactInfo

/**
 * Adds a contact to the device's address book: opens the address book's new-contact screen with
 * the first non-empty number of the info set before (setContactInfo), and finishes with its result.
 * The contacts sync then brings the new contact into the app.
 */
class AddContact : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val intent = Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
        contactInfo?.numbers?.firstOrNull { it.isNotEmpty() }?.let { intent.putExtra(ContactsContract.Intents.Insert.PHONE, it) }
        contactInfo = null
        try {
            startActivityForResult(intent, INSERT_REQUEST)
        } catch (e: ActivityNotFoundException) {
            Logger.error(TAG, "no address book: $e")
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSERT_REQUEST) {
            setResult(resultCode, data)
            finish()
        }
    }

    companion object {
        private const val TAG = "AddContact"
        private const val INSERT_REQUEST = 1
        private var contactInfo: AddContactInfo? = null

        /** The info the next add-contact screen starts with. */
        @JvmStatic
        fun setContactInfo(info: AddContactInfo?) {
            contactInfo = info
        }
    }
}
