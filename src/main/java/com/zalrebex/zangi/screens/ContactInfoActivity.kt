package com.zalrebex.zangi.screens

import android.os.Bundle
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import java.lang.ref.WeakReference

/**
 * The host of the contact info screen (the contact chosen in ContactsManagerHelper). While it
 * lives, instanceRef holds it, so that a chat opened from it can hand over its conversation.
 */
class ContactInfoActivity : BaseFragmentActivity() {

    /** The conversation opened from this contact's screen, if any. */
    var conversation: Conversation? = null

    /** Set when the screen is to close without its exit animation. */
    var withoutAnimator: Boolean = false

    /** The contact info screen shown here, once created. */
    val fragment: ContactInfoFragmentView?
        get() = supportFragmentManager.fragments.firstOrNull { it is ContactInfoFragmentView } as ContactInfoFragmentView?

    override fun onCreate(savedInstanceState: Bundle?) {
        instanceRef = WeakReference(this)
        super.onCreate(savedInstanceState)
    }

    override fun defaultFragmentName(): String = CONTACT_INFO_SCREEN

    override fun onDestroy() {
        if (instanceRef?.get() === this) {
            instanceRef = null
        }
        super.onDestroy()
    }

    companion object {
        /** The contact info screen. */
        const val CONTACT_INFO_SCREEN = "com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView"

        @JvmStatic
        var instanceRef: WeakReference<ContactInfoActivity>? = null
            private set

        @JvmStatic
        fun getInstance(): WeakReference<ContactInfoActivity>? = instanceRef
    }
}
